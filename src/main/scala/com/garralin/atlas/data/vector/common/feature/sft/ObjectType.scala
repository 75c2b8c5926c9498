/*
 * Enumerates attribute binding types and classifies a descriptor. Short and BigDecimal bindings
 * are handled here, and every other binding is delegated to GeoMesa's classification.
 */
package com.garralin.atlas.data.vector.common.feature.sft

import org.opengis.feature.`type`.AttributeDescriptor

/**
 * 属性绑定类型，GeoMesa的ObjectType加上SHORT与BIGDECIMAL
 */
object ObjectType extends Enumeration {
  type ObjectType = Value

  val STRING, INT, SHORT, LONG, FLOAT, DOUBLE, BIGDECIMAL, BOOLEAN, DATE, UUID, GEOMETRY, LIST, MAP, BYTES,
  POINT, LINESTRING, POLYGON, MULTIPOINT, MULTILINESTRING, MULTIPOLYGON, GEOMETRY_COLLECTION, JSON = Value

  /**
   * LIST的第二项为元素类型；MAP的第二、三项为键、值类型
   */
  def selectType(descriptor: AttributeDescriptor): Seq[ObjectType] = descriptor.getType.getBinding match {
    case c if c == classOf[java.lang.Short] => Seq(SHORT)
    case c if c == classOf[java.math.BigDecimal] => Seq(BIGDECIMAL)
    // GeoMesa's results are mapped by name, so every name GeoMesa returns must exist in this
    // enumeration or withName throws NoSuchElementException.
    case _ => org.locationtech.geomesa.utils.geotools.ObjectType.selectType(descriptor).map(v => withName(v.toString))
  }
}
