/*
 * Singleton LinearRegression, a StatisticalScience built from linear_regression, registered in
 * Catalog.
 */
package xstream.galaxy

object LinearRegression extends StatisticalScience("linear_regression")
