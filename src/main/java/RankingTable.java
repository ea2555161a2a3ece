/**
 * Holds three parallel string arrays given to the constructor and returns the same array objects
 * without copying. The name, number and two extra strings are accepted but not stored.
 */
public final class RankingTable {
   private String[] primary;
   private String[] secondary;
   private String[] tertiary;

   RankingTable(String name, int number, String[] primary, String[] secondary, String[] tertiary, String firstExtra, String secondExtra) {
      this.primary = primary;
      this.secondary = secondary;
      this.tertiary = tertiary;
   }

   public final String[] getRanks() {
      return this.primary;
   }

   public final String[] getNames() {
      return this.secondary;
   }

   public final String[] getScores() {
      return this.tertiary;
   }
}
