/*
 * Singleton LogisticRegression, a StatisticalScience built from logistic_regression, registered in
 * Catalog.
 */
package xstream.galaxy

object LogisticRegression extends StatisticalScience("logistic_regression")
