/*
 * Turns a JTS Envelope into a geometry using a new default GeometryFactory: a polygon, or a point
 * or line for degenerate envelopes.
 */
package com.garralin.atlas.data.vector.common

import org.locationtech.jts.geom.{Envelope, Geometry, GeometryFactory}

package object envelope {

  implicit class RichEnvelope(envelope: Envelope) {
    def toGeometry(): Geometry = new GeometryFactory().toGeometry(envelope)
  }
}
