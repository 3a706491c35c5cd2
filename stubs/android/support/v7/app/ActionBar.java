// A stand-in for the Android support library's ActionBar (its obfuscated names), on the framework
// action bar: a() show, b() isShowing, a(boolean) home-as-up, b(boolean) show title,
// c(boolean) show home icon, a(String) title.
package android.support.v7.app;

public class ActionBar {

    private final android.app.ActionBar actionBar;

    ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    public void a() {
        actionBar.show();
    }

    public boolean b() {
        return actionBar.isShowing();
    }

    public void a(boolean enabled) {
        actionBar.setDisplayHomeAsUpEnabled(enabled);
    }

    public void b(boolean enabled) {
        actionBar.setDisplayShowTitleEnabled(enabled);
    }

    public void c(boolean enabled) {
        actionBar.setDisplayShowHomeEnabled(enabled);
    }

    public void a(String title) {
        actionBar.setTitle(title);
    }
}
