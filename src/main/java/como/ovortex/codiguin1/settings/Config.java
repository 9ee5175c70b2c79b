package como.ovortex.codiguin1.settings;

public class Config {
    public static final boolean POST_TOP_BANNER = true;
    public static final boolean POST_BOT_BANNER = true;
    public static final boolean POST_INTER = true;
}
