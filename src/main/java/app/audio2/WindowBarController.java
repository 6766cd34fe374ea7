package app.audio2;

/**
 * Light or dark icons of the status and navigation bars (view.ModernBarController on API 30 and
 * later, view.LegacyBarController before).
 */
public interface WindowBarController {
    void setLightStatusBars(boolean light);

    void setLightNavigationBars(boolean light);
}
