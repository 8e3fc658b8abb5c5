/*
 * Builds an OLAP Database from a schema definition or a parsed XML DOM, and keeps per-locale
 * string resources. Every build overload ends in build(SchemaDef, Map, OlapConfig, Stats), which
 * runs table manager, build context, checked schema and then database in that order, while
 * buildWithoutCheck runs the same chain but skips the schema check. Resources live in one
 * concurrent map keyed by locale, and lookups for a locale with no entry fall back to the
 * Locale.US table, which the static block registers.
 */
package kd.epm.eb.algo.olap;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.epm.eb.algo.olap.config.Config_EN;
import kd.epm.eb.algo.olap.dbsource.TableManager;
import kd.epm.eb.algo.olap.def.SchemaDef;
import kd.epm.eb.algo.olap.def.SchemaParser2;
import kd.epm.eb.algo.olap.impl.BuildContext;
import kd.epm.eb.algo.olap.impl.CubeBuilder;
import kd.epm.eb.algo.olap.impl.SchemaImpl;
import kd.epm.eb.algo.olap.impl.Stats;

import org.w3c.dom.Document;

/**
 * engine class exposed to outside, encapsulate all the implementation.
 */
public class Engine {

    /**
     * Each locale owns its own Properties object; computeIfAbsent on the concurrent map makes
     * creating that object atomic per locale.
     */
    private static final Map<Locale, Properties> resources = new ConcurrentHashMap<Locale, Properties>(16);

    static {
        Properties en = new Config_EN();

        // Each call copies the entries into a separate Properties for that locale, so a later
        // setResource on US does not change UK, CANADA or ENGLISH.
        setLocalResource(Locale.US, en);

        setLocalResource(Locale.UK, en);
        setLocalResource(Locale.CANADA, en);
        setLocalResource(Locale.ENGLISH, en);
    }

    /**
     * Null config and stats are replaced by defaults here, so both the table manager and the build
     * context receive the same non-null config.
     */
    public static Database build(final SchemaDef schemaDef, Map params, OlapConfig config, Stats stats)
            throws OlapException, SQLException {
        if (config == null) {
            config = new OlapConfig();
        }
        if (stats == null) {
            stats = new Stats();
        }

        final TableManager tableManager = CubeBuilder.getTableManager(schemaDef, params, config, stats);
        final BuildContext buildContext = new BuildContext(tableManager, config);

        final SchemaImpl schema = CubeBuilder.buildSchema(buildContext, schemaDef, true, stats);
        return CubeBuilder.buildDatabase(buildContext, schema, schemaDef, config, stats);
    }

    /**
     * 构建数据库，不检查schema定义
     */
    public static Database buildWithoutCheck(final SchemaDef schemaDef, Map params, OlapConfig config, Stats stats)
            throws OlapException, SQLException {
        // Precondition: stats must be non-null because it is used at once, and config is handed on
        // unchanged rather than defaulted.
        Stats.StatItem item = stats.createStatItem("create table manager");
        final TableManager tableManager = CubeBuilder.getTableManager(schemaDef, params, config, stats);
        item.close();
        final BuildContext buildContext = new BuildContext(tableManager, config);
        final SchemaImpl schema = CubeBuilder.buildSchema(buildContext, schemaDef, false, stats);
        return CubeBuilder.buildDatabase(buildContext, schema, schemaDef, config, stats);
    }

    public static Database build(final Document schema, Map parameters, OlapConfig config, Stats stats)
            throws OlapException, SQLException {
        SchemaDef schemaDef = SchemaParser2.parse(schema);
        return Engine.build(schemaDef, parameters, config, stats);
    }

    public static Database build(SchemaDef schema, OlapConfig config, Stats stats) throws OlapException, SQLException {
        // Uses an empty parameter map for table manager creation.
        return Engine.build(schema, new HashMap(), config, stats);
    }

    public static Database build(Document schema, OlapConfig config, Stats stats) throws OlapException, SQLException {
        SchemaDef schemaDef = SchemaParser2.parse(schema);
        return Engine.build(schemaDef, config, stats);
    }

    /**
     * Merges into any existing table for the locale: names already present are overwritten and
     * others are kept; propertyNames also yields names found only in props' defaults.
     */
    public static void setLocalResource(Locale locale, Properties props) {
        Properties res = resources.computeIfAbsent(locale, (k) -> new Properties());
        for (Enumeration<?> e = props.propertyNames(); e.hasMoreElements(); ) {
            String name = (String) e.nextElement();
            String value = props.getProperty(name);
            res.setProperty(name, value);
        }
    }

    public static String getResource(String name) {
        return getResource(Locale.getDefault(), name);
    }

    public static String getResource(Locale locale, String name) {
        return getResource(locale, name, null);
    }

    public static void setResource(Locale locale, String name, String value) {
        Properties res = resources.computeIfAbsent(locale, (k) -> new Properties());
        res.put(name, value);
    }

    /**
     * An unregistered locale such as Locale.FRANCE reads the US table; a name missing there
     * returns defaultValue, which is null from the two-argument overload.
     */
    public static String getResource(Locale locale, String name, String defaultValue) {
        Properties res = resources.get(locale);
        if (res == null) {
            res = resources.get(Locale.US);
        }
        return res.getProperty(name, defaultValue);
    }

    /**
     * Returns the live table rather than a copy, so a caller's changes affect later getResource
     * calls for that locale.
     */
    public static Properties getResources(Locale locale) {
        Properties res = resources.get(locale);
        if (res == null) {
            res = resources.get(Locale.US);
        }
        return res;
    }
}
