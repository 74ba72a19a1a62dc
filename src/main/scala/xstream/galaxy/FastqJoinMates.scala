/*
 * Singleton FastqJoinMates, a FastqOperators built from fastq_join_mates, registered in Catalog.
 */
package xstream.galaxy

object FastqJoinMates extends FastqOperators("fastq_join_mates")
