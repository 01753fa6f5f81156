package com.IxbeVex.SimpleForms;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

/**
 * Full-screen lock showing the MESSAGE extra; the intent must carry extras.
 */
public class LockDown extends NoActionBarActivityBase {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lockdown_activity);
        Bundle extras = getIntent().getExtras();
        String message = extras.getString("MESSAGE");
        TextView lockMessage = (TextView)findViewById(R.id.lockMessage);
        lockMessage.setText(message);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any pause closes the lock, so it reappears only when started again.
        finish();
    }

    //Не даем закрыть лок через системные кнопки
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Home, Back and Power are consumed on press, and Back, Power and Menu on release, so
        // these keys are not passed on.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_POWER)
                return true;
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            int keyCode = event.getKeyCode();
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                event.isCanceled();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_POWER || keyCode == KeyEvent.KEYCODE_MENU)
                return true;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public int getAuthActivityType() {
        return 0;
    }
}
