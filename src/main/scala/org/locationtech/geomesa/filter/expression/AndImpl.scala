package org.locationtech.geomesa.filter.expression

import org.opengis.filter.Filter

import scala.collection.JavaConverters._
import scala.collection.mutable

/**
 * 由Scala集合构造的与过滤器，求值由GeoTools的AndImpl完成
 */
class AndImpl(children: mutable.Buffer[Filter]) extends org.geotools.filter.AndImpl(children.asJava)
