package app.renvetra.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import app.renvetra.R;

/**
 * The arrow of a chat bubble from another user (chat_item_other): a triangle filling the view,
 * its point at the top left, in that bubble's colour (chat_bubble_other).
 */
public class ChatArrowLeft extends View {

    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public ChatArrowLeft(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ContextCompat.getColor(context, R.color.chat_bubble_other));
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        path.reset();
        outline(path, getWidth(), getHeight());
        path.close();
        canvas.drawPath(path, paint);
    }

    /**
     * Top left, top right, bottom right.
     */
    protected void outline(Path path, int width, int height) {
        path.moveTo(0, 0);
        path.lineTo(width, 0);
        path.lineTo(width, height);
    }
}
