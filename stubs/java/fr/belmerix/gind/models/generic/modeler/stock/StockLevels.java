// Stand-in for the maker's generic model library: the level of the stocks, kept in their "level" property
// and stamped with the time it was set, so that an update carrying an older level does not undo a newer one.
package fr.belmerix.gind.models.generic.modeler.stock;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StockLevels {

	private static final Logger LOG = LoggerFactory.getLogger(StockLevels.class.getName());

	private static final String LEVEL = "level";
	private static final String LEVEL_SET_AT = "level set at";

	private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<String, ReentrantLock>();

	public static boolean isStock(GJaxbNode node) throws Exception {
		return EffectiveMetaModelPluginManager.getInstance().inherit(node, GenericModelHelper.collab("Stock"));
	}

	/** The level, NaN when it is not set or not a number. */
	public static double level(GJaxbNode node) {
		GJaxbProperty level = GenericModelHelper.findProperty(LEVEL, node.getProperty());
		try {
			return Double.parseDouble(level.getValue().trim());
		} catch (Exception e) {
			return Double.NaN;
		}
	}

	/** Sets the level, as the newest one. */
	public static void setLevel(GJaxbNode node, double level) {
		GenericModelHelper.findProperty(LEVEL, node.getProperty(), true).setValue(format(level));
		GenericModelHelper.findProperty(LEVEL_SET_AT, node.getProperty(), true).setValue(Instant.now().toString());
	}

	/** Gives the incoming node the level of the existing one when the existing level was set later. */
	public static void keepNewerLevel(GJaxbNode existing, GJaxbNode incoming) {
		Instant existingAt = setAt(existing);
		Instant incomingAt = setAt(incoming);
		if (existingAt != null && (incomingAt == null || existingAt.isAfter(incomingAt))) {
			GenericModelHelper.findProperty(LEVEL, incoming.getProperty(), true)
					.setValue(GenericModelHelper.findProperty(LEVEL, existing.getProperty()).getValue());
			GenericModelHelper.findProperty(LEVEL_SET_AT, incoming.getProperty(), true).setValue(existingAt.toString());
		}
	}

	public static void changed(GJaxbNode existing, GJaxbNode updated, String collaborationName, String knowledgeName) {
		double before = existing == null ? Double.NaN : level(existing);
		double after = level(updated);
		if (!Double.isNaN(after) && Double.compare(before, after) != 0) {
			LOG.info("[STOCK] level of '{}' in {}/{}: {} -> {}", GenericModelHelper.getName(updated), collaborationName, knowledgeName, format(before),
					format(after));
		}
	}

	public static ReentrantLock lock(String stockId, String collaborationName, String knowledgeName) {
		return LOCKS.computeIfAbsent(stockId + "/" + collaborationName + "/" + knowledgeName, k -> new ReentrantLock());
	}

	public static String format(double quantity) {
		return Double.isNaN(quantity) || Double.isInfinite(quantity) ? String.valueOf(quantity)
				: BigDecimal.valueOf(quantity).stripTrailingZeros().toPlainString();
	}

	private static Instant setAt(GJaxbNode node) {
		GJaxbProperty at = GenericModelHelper.findProperty(LEVEL_SET_AT, node.getProperty());
		try {
			return Instant.parse(at.getValue());
		} catch (Exception e) {
			return null;
		}
	}
}
