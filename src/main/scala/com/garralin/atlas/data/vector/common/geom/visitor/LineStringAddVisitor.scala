/*
 * A visitor that keeps line strings in a caller-supplied buffer and logs a warning for any other
 * part.
 */
package com.garralin.atlas.data.vector.common.geom.visitor

import com.garralin.atlas.data.vector.common.geom.GeometryVisitor
import org.locationtech.jts.geom.{Geometry, LineString}
import org.slf4j.LoggerFactory

import scala.collection.mutable

/**
 * Appends into the caller's buffer, so results from several visits accumulate there.
 */
class LineStringAddVisitor(lines: mutable.Buffer[Geometry]) extends GeometryVisitor {
  private val logger = LoggerFactory.getLogger(this.getClass)

  override def visitor(geometry: Geometry): Unit = {
    geometry match {
      // LinearRing extends LineString, so rings are kept too. Other kinds are skipped rather than
      // thrown.
      case line: LineString => lines.append(line)
      case _ => logger.warn("无法添加当前图斑到结果中!")
    }
  }
}

object LineStringAddVisitor {
  def apply(lines: mutable.Buffer[Geometry]): LineStringAddVisitor = new LineStringAddVisitor(lines)
}
