/*
 * Keeps the offline exercise's step, 0 to 2, and its hint note, moving forward only on a plain
 * press inside the card, then a right press.
 */
package kr.beldanex.efg.assist.review;

final class PracticeState {
  static final int WIDTH = 960;
  static final int HEIGHT = 600;

  private boolean active = true;
  private int step;
  private String note = "가운데 인쇄 대기열을 눌러 보세요.";

  boolean active() { return active; }
  int step() { return step; }
  String note() { return note; }
  void finish() { active = false; }

  boolean touch(int x, int y, boolean right) {
    // Points outside the 960x600 image are rejected, so nothing is repainted.
    if (!active || x < 0 || y < 0 || x >= WIDTH || y >= HEIGHT) return false;
    boolean target = x >= 184 && x < 776 && y >= 226 && y < 388;
    if (target && step == 0 && !right) {
      step = 1;
      note = "이제 같은 곳을 길게 눌러 우클릭하세요.";
    } else if (target && step == 1 && right) {
      step = 2;
      note = "성공! 두 손가락으로 확대하거나 아래에서 다시 연습하세요.";
    } else if (step < 2) {
      note = step == 0 ? "밝은 카드 안을 한 번 눌러 보세요." : "밝은 카드 안을 길게 눌러 보세요.";
    }
    return true;
  }
}
