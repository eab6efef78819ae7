/*
 * Runs an offline exercise on a RemoteScreen: it draws a 960x600 bitmap and shows it under a fixed
 * frame id, acting as the view's input handler. Only mouse.down events for that frame reach
 * PracticeState.touch; when it accepts the point, the bitmap is redrawn with a ring there and the
 * hint is updated. finish deactivates the state, which turns ready false, then clears the view.
 */
package kr.beldanex.efg.assist.review;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.widget.TextView;

import org.json.JSONObject;

final class Practice implements RemoteScreen.Input {
  private static final String FRAME = "local-exercise";

  private final PracticeState state = new PracticeState();
  private final Bitmap image = Bitmap.createBitmap(PracticeState.WIDTH, PracticeState.HEIGHT, Bitmap.Config.ARGB_8888);
  private final TextView hint;
  private final RemoteScreen view;

  Practice(Viewer activity, TextView hint) {
    this.hint = hint;
    this.view = new RemoteScreen(activity, this);
    this.view.setContentDescription("오프라인 연습. 가운데 인쇄 대기열을 누른 후 길게 눌러 보세요.");
    // Negative coordinates draw the screen without the touch ring.
    paint(-1, -1);
    this.view.display(image, PracticeState.WIDTH, PracticeState.HEIGHT, FRAME);
  }

  RemoteScreen surface() {
    return view;
  }

  @Override
  public boolean ready(String streamId) {
    // Events tagged with any other stream id are ignored.
    return state.active() && FRAME.equals(streamId);
  }

  @Override
  public boolean refreshable(String streamId) {
    // The bitmap is only redrawn locally, so a refresh never applies.
    return false;
  }

  @Override
  public void input(String streamId, JSONObject event) {
    if (!ready(streamId) || !"mouse.down".equals(event.optString("kind"))) return;
    int x = event.optInt("x", -1);
    int y = event.optInt("y", -1);
    // The button field decides between a plain press and a right press, matching the exercise's
    // long-press step.
    if (state.touch(x, y, "right".equals(event.optString("button")))) paint(x, y);
  }

  void finish() {
    state.finish();
    view.clear();
  }

  private void paint(int x, int y) {
    Canvas canvas = new Canvas(image);
    Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
    canvas.drawColor(0xFF132C47);
    pen.setTypeface(Typeface.DEFAULT_BOLD);
    pen.setTextSize(28f);
    pen.setColor(0xFF68F4CB);
    canvas.drawText("EXAMPLECO     /     OFFLINE", 50f, 69f, pen);
    pen.setTextAlign(Paint.Align.CENTER);
    pen.setTextSize(34f);
    pen.setColor(0xFFFFFFFF);
    // step picks the heading, 0 to 2, from this array.
    canvas.drawText(new String[]{"01    한 번 누르기", "02    길게 누르기", "연습 완료"}[state.step()], 480f, 175f, pen);
    pen.setColor(state.step() == 2 ? 0xFF63F5CD : 0xFFF3F8FF);
    // These bounds match the target box that PracticeState.touch checks, so the card is exactly
    // the tappable area.
    canvas.drawRoundRect(184f, 226f, 776f, 388f, 22f, 22f, pen);
    pen.setColor(0xFF092038);
    pen.setTextSize(46f);
    canvas.drawText(new String[]{"인쇄 대기열", "대기 문서   1건", "우클릭 성공"}[state.step()], 480f, 322f, pen);
    pen.setTextSize(28f);
    pen.setColor(0xFFC3D8F2);
    canvas.drawText("두 손가락으로 확대 · 이동", 480f, 477f, pen);
    // Marks the last touched point.
    if (x >= 0) {
      pen.setStyle(Paint.Style.STROKE);
      pen.setStrokeWidth(6f);
      pen.setColor(0xFFEB953C);
      canvas.drawCircle(x, y, 22f, pen);
    }
    hint.setText(state.note());
    // The view must redraw to show the changed bitmap.
    view.invalidate();
  }
}
