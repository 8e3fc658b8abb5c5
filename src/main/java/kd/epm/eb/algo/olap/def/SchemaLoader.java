/*
 * Reads an XML schema from a stream into a DOM and turns it into a SchemaDef through
 * SchemaParser2. Document type declarations are refused and secure processing is turned on before
 * each builder is made. Configuration, parse and I/O failures are each logged at debug level and
 * rethrown as OlapException, with the original exception kept as the cause.
 */
package kd.epm.eb.algo.olap.def;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import kd.epm.eb.algo.olap.OlapException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class SchemaLoader {
    private static final Logger logger = Logger.getLogger(SchemaLoader.class);

    /**
     * One factory is shared by all loads. It is not thread-safe, so each load sets its features
     * again and creates a builder while holding its lock.
     */
    private static final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

    /**
     * The stream is read but not closed here; the caller keeps ownership of it.
     */
    public static SchemaDef load(InputStream in) throws OlapException {
        final Document doc;

        try {
            final DocumentBuilder db;
            synchronized (dbf) {
                // 禁用DTD
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
                db = dbf.newDocumentBuilder();
            }
            // Parsing runs outside the lock, on a builder that belongs to this call only.
            doc = db.parse(in);
        } catch (ParserConfigurationException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Unable to get document config.", e);
            }
            throw new OlapException("Unable to get document config.", e);
        } catch (SAXException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Bad schema document.", e);
            }
            throw new OlapException("Bad schema document.", e);
        } catch (IOException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Unable to open the schema input stream.", e);
            }
            throw new OlapException("Unable to open the schema input stream.", e);
        }

        return SchemaParser2.parse(doc);
    }
}
