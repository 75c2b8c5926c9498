/*
 * Looks up a data store's feature source by the type name of the given feature type.
 */
package org.geotools.data.store

import org.geotools.data.simple.SimpleFeatureSource
import org.opengis.feature.simple.SimpleFeatureType

object ContentDataStoreUtils {
  def getFeatureSource(dataStore: ContentDataStore, sft: SimpleFeatureType): SimpleFeatureSource =
    dataStore.getFeatureSource(sft.getTypeName)
}
