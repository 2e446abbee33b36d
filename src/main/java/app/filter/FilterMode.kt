/*
 * Lists the filtering modes, each carrying a fixed Long code.
 */
package app.filter

enum class FilterMode(val value: Long) {
  FILTER_ANDROID9_ABOVE(1),
  SINK(2),
  FILTER_ANDROID8_BELOW(3),
  NONE(0)
}
