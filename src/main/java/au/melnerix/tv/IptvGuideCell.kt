/*
 * Pairs a program with start and end times and left and right clip flags.
 */
package au.melnerix.tv

data class IptvGuideCell(val prog: IptvProgram, val start: Long, val end: Long, val clipLeft: Boolean, val clipRight: Boolean)
