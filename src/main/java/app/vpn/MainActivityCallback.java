/*
 * Parameterless activity action whose branch is fixed by mode. Mode 1 asks the activity to connect
 * with the literal country auto, and modes 0, 2 and any other value refresh the screen. Instances
 * are run directly or wrapped, for example by LogoutTask, which posts one back to the main thread.
 */
package app.vpn;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import net.dordeno.android.MainActivity;

/** Activity action: mode 1 connects with automatic country choice, the others refresh the screen. */
public final class MainActivityCallback implements Function0<Unit> {
    public final int mode;
    public final MainActivity activity;

    public MainActivityCallback(MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
    }

    @Override
    public final Unit invoke() {
        switch (this.mode) {
            case 0:
                this.activity.render();
                return Unit.INSTANCE;
            case 1:
                this.activity.connect("auto");
                return Unit.INSTANCE;
            case 2:
                this.activity.render();
                return Unit.INSTANCE;
            default:
                this.activity.render();
                return Unit.INSTANCE;
        }
    }
}
