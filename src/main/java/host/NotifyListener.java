package host;

import android.view.View;

/**
 * How a module asks the host activity to change what it shows.
 */
public interface NotifyListener {
    void onContentView(View view);

    void onLayoutId(int id);

    void onSwitchToGame();
}
