/*
 * Stand-in for AndroidAutoSize (not served): the sub-units it can size with.
 */
package me.jessyan.autosize.unit

enum class Subunits { NONE, PT, IN, MM }
