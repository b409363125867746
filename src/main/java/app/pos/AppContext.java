package app.pos;

/**
 * The registry of live objects under the name most screens use: the same fields and helpers as
 * AppHolder, which holds them.
 */
public class AppContext extends AppHolder {
}
