package app.selsalor;

/**
 * Resource identifiers.
 */
public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}
    public static int ic_status_ok = 2130771970;
    public static int ic_status_warn = 2130771971;
    public static int ic_status_bad = 2130771969;
    public static int ic_bell_off = 2130771968;
  }

  /**
   * Recursos raw.
   */
  public static final class raw {
    private raw() {}
    public static int primavera_15s = 2130837509;
    public static int primavera_30s = 2130837510;
    public static int primavera_45s = 2130837511;
    public static int allegro_18s = 2130837504;
    public static int allegro_30s = 2130837505;
    public static int allegro_45s = 2130837506;
    public static int aviso_1 = 2130837507;
    public static int aviso_2 = 2130837508;
  }
}
