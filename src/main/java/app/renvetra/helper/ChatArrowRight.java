package app.renvetra.helper;

import android.content.Context;
import android.graphics.Path;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import app.renvetra.R;

/**
 * The arrow of the user's own chat bubble (chat_item_self): the mirror of ChatArrowLeft, its point
 * at the top right, in that bubble's colour (chat_bubble_self).
 */
public class ChatArrowRight extends ChatArrowLeft {

    public ChatArrowRight(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ContextCompat.getColor(context, R.color.chat_bubble_self));
    }

    /**
     * Top left, top right, bottom left.
     */
    @Override
    protected void outline(Path path, int width, int height) {
        path.moveTo(0, 0);
        path.lineTo(width, 0);
        path.lineTo(0, height);
    }
}
