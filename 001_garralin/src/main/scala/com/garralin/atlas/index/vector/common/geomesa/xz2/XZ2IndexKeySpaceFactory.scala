package com.garralin.atlas.index.vector.common.geomesa.xz2

object XZ2IndexKeySpaceFactory {
  val NAME = "xz2"
}
