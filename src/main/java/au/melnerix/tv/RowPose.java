/*
 * Pairs a column with a width, using Float.compare in equals and raw float bits in hashCode so the
 * two always agree.
 */
package au.melnerix.tv;

/** A row's pose: its column and width. */
public final class RowPose {

   public final float col;
   public final float wide;

   public RowPose(float col, float wide) {
      this.col = col;
      this.wide = wide;
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof RowPose)) {
         return false;
      } else {
         RowPose pose = (RowPose)other;
         // Float.compare differs from ==: NaN equals NaN here, and 0.0f is not equal to -0.0f.
         if (Float.compare(this.col, pose.col) != 0) {
            return false;
         } else {
            return Float.compare(this.wide, pose.wide) == 0;
         }
      }
   }

   @Override
   public int hashCode() {
      // floatToIntBits follows the same rule: 0.0f and -0.0f give different bits, and every NaN
      // maps to one canonical value.
      return Float.floatToIntBits(this.col) * 31 + Float.floatToIntBits(this.wide);
   }

   @Override
   public String toString() {
      return "RowPose(col=" + this.col + ", wide=" + this.wide + ")";
   }
}
