public final class TextBundle2 {
   private String[] primary;
   private String[] secondary;
   private String[] tertiary;

   TextBundle2(String name, int number, String[] primary, String[] secondary, String[] tertiary, String firstExtra, String secondExtra) {
      this.primary = primary;
      this.secondary = secondary;
      this.tertiary = tertiary;
   }

   public final String[] getPrimary() {
      return this.primary;
   }

   public final String[] getSecondary() {
      return this.secondary;
   }

   public final String[] getTertiary() {
      return this.tertiary;
   }
}
