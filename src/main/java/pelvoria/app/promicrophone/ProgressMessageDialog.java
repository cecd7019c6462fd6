/*
 * A cancelable dialog with no title that shows a progress layout with a message that can be
 * changed; the no-title feature is requested before setContentView, as Dialog requires.
 */
package pelvoria.app.promicrophone;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

public class ProgressMessageDialog extends Dialog {
    TextView messageView = null;

    public ProgressMessageDialog(Context context) {
        super(context);
        this.setCancelable(true);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_progress_dialog);
        messageView = findViewById(R.id.tv_progress_message);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }
}
