package com.garralin.atlas.data.vector.common.envelope

import org.locationtech.jts.geom.{Envelope, Geometry, GeometryFactory}

case class RicheEnvelope(envelope: Envelope) {
  def toGeometry(): Geometry = new GeometryFactory().toGeometry(envelope)
}
