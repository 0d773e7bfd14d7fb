package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * A HUD icon. The art is missing, so each name is drawn as a placeholder: one solid disc in the
 * name's colour, grey when not active, with a short word on it.
 */
public class IconView extends View {
    public boolean active = true;
    private final String name;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public IconView(Context context, String name) {
        super(context);
        this.name = name;
        paint.setTextAlign(Paint.Align.CENTER);
    }

    private int colour() {
        switch (name) {
            case "stage": return 0xFF29B6F6;
            case "sapling": return 0xFF66BB6A;
            case "pause": return 0xFFFFCA28;
            case "jump": return 0xFFAB47BC;
            case "shield": return 0xFF7986CB;
            case "sound": return 0xFFFF7043;
            case "close": return 0xFFEF5350;
            default: return 0xFFF48FB1;
        }
    }

    @Override protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight(), r = Math.min(w, h) * .45f;
        paint.setColor(active ? colour() : 0xFF90A4AE);
        canvas.drawCircle(w / 2, h / 2, r, paint);
        String word = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        paint.setColor(Color.BLACK);
        paint.setTextSize(10);
        paint.setTextSize(Math.min(r * .6f, 10 * 1.8f * r / paint.measureText(word)));
        canvas.drawText(word, w / 2, h / 2 + paint.getTextSize() / 3, paint);
    }
}
