/*
 * Keeps only the parts of one dimension (0 points, 1 lines, 2 polygons) from a geometry or a
 * sequence of geometries, and reassembles them. Parts are gathered into one buffer that the
 * visitor classes append to, so polygons also pass through PolygonAddVisitor's hole filtering. One
 * collected part comes back unchanged, several become a Multi geometry, and none gives an empty
 * geometry of the target dimension.
 */
package com.garralin.atlas.data.vector.common.geom

import com.garralin.atlas.data.vector.common.geom.visitor.{LineStringAddVisitor, PointAddVisitor, PolygonAddVisitor}
import org.locationtech.jts.geom._

import scala.collection.mutable

/**
  * 几何维度工具类
  */
object GeometryDimension {

  /**
    * 获取目标几何空间
    *
    * @param geometry    原始几何图形
    * @param dimension   目标空间
    * @param gf          几何工厂类
    * @param pm          精度模型
    * @return            目标几何空间过滤后得到的图形类型
    */
  def getTargetDimension(geometry: Geometry,dimension:Int,gf: GeometryFactory,pm: PrecisionModel):Geometry = {
    if(geometry == null || geometry.isEmpty){
      gf.createEmpty(dimension)
    }else{
      //维度集合类型时，需要遍历其中所有的子图形
      if(geometry.getClass.getSimpleName == classOf[GeometryCollection].getSimpleName){
        val numGeometries = geometry.getNumGeometries
        getTargetDimension((0 until numGeometries).map(n => geometry.getGeometryN(n)),dimension,pm)
      }else{
        getTargetDimension(Seq(geometry),dimension,pm)
      }
    }
  }

  /**
    * 获取同构几何图形集合中的高维图形
    *
    * @param geometries  几何图形结合
    * @param pm          精度模型
    * @return            高维图形
    */
  def getHighDimension(geometries:Seq[Geometry],pm: PrecisionModel):Geometry = {
    // The sequence must be non-empty, since max throws on an empty one.
    val dimension = geometries.map(_.getDimension).max
    getTargetDimension(geometries,dimension,pm)
  }

  /**
    * 获取同构几何图形集合中指定维度的图形
    *
    * @param geometries  几何图形集合
    * @param dimension   目标维度
    * @param pm          精度模型
    * @return            指定纬度的几何图形
    */
  def getTargetDimension(geometries:Seq[Geometry],dimension:Int,pm: PrecisionModel):Geometry = {
    val gf = geometries.head.getFactory
    val result:mutable.Buffer[Geometry] = mutable.Buffer[Geometry]()
    var i = 0
    while (i < geometries.length){
      val g = geometries(i)
      // Each element must be polygonal, lineal or puntal; anything else, such as a nested
      // collection, raises a MatchError. Parts of a dimension other than the target are skipped.
      g match {
        case pl: Polygonal =>{
          if(dimension == 2){
            pl match {
              case polygon: Polygon =>
                val polygonAddVisitor = PolygonAddVisitor(result, pm)
                // A lone polygon is wrapped in a one-element collection so it takes the same
                // visitor call, and the same hole filtering, as a MultiPolygon.
                VisitGeometry.visitorGeometry(new GeometryCollection(Array[Geometry](polygon),gf), polygonAddVisitor)
              case multiPolygon: MultiPolygon =>
                val polygonAddVisitor = PolygonAddVisitor(result, pm)
                VisitGeometry.visitorGeometry(multiPolygon, polygonAddVisitor)
            }
          }
        }
        case l:Lineal =>{
          if(dimension == 1){
            l match {
              case lineString: LineString =>
                result.append(lineString)
              case lines: MultiLineString =>
                val lineStringAddVisitor = LineStringAddVisitor(result)
                VisitGeometry.visitorGeometry(lines, lineStringAddVisitor)
            }
          }
        }
        case p:Puntal =>{
          if(dimension == 0){
            p match {
              case point: Point =>
                result.append(point)
              case points: MultiPoint =>
                val pointAddVisitor = PointAddVisitor(result)
                VisitGeometry.visitorGeometry(points, pointAddVisitor)
            }
          }
        }
      }
      i += 1
    }

    //按照原顺序返回
    val geometry = if(result.length == 1){
      result.head
    }else if(result.isEmpty) {
      gf.createEmpty(dimension)
    }else{
      // Only targets 0, 1 and 2 reach here, because other targets collect nothing; the casts hold
      // because each branch adds only its own type.
      dimension match {
        case 0 => gf.createMultiPoint(result.map(_.asInstanceOf[Point]).toArray)
        case 1 => gf.createMultiLineString(result.map(_.asInstanceOf[LineString]).toArray)
        case 2 => gf.createMultiPolygon(result.map(_.asInstanceOf[Polygon]).toArray)
      }
    }
    geometry
  }

}
