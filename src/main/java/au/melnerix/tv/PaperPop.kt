package au.melnerix.tv

/** A text popup shown at ([x], [y]); [good] marks a positive one and [age] counts up while it lives. */
class PaperPop(
  val x: Float,
  val y: Float,
  val text: String,
  val good: Boolean,
) {
  /**
   * Every new popup starts at 0.
   */
  var age: Int = 0
}
