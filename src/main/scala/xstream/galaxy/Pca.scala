/*
 * Singleton Pca, a StatisticalScience built from pca, registered in Catalog.
 */
package xstream.galaxy

object Pca extends StatisticalScience("pca")
