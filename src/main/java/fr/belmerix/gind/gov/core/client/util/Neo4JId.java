package fr.belmerix.gind.gov.core.client.util;

import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;

/**
 * The ids stored in the graph: the model id followed by the collaboration and
 * the knowledge space, as in "<id>_c__<collaboration>_k__<knowledge space>".
 */
public class Neo4JId {

	private static final String COLLABORATION_SEPARATOR = "_c__";
	private static final String KNOWLEDGE_SEPARATOR = "_k__";

	public static String createIdUsingCollaboration(String id, String collaborationName, String knowledgeName) {
		if (id == null || (collaborationName == null && knowledgeName == null)) {
			return id;
		}
		String res = cleanId(id);
		if (collaborationName != null) {
			res += COLLABORATION_SEPARATOR + RegExpHelper.toRegexFriendlyName(collaborationName);
		}
		if (knowledgeName != null) {
			res += KNOWLEDGE_SEPARATOR + RegExpHelper.toRegexFriendlyName(knowledgeName);
		}
		return res;
	}

	/** The model id, without the collaboration and knowledge space it is stored with. */
	public static String cleanId(String id) {
		if (id == null) {
			return null;
		}
		int end = id.length();
		for (String separator : new String[] { COLLABORATION_SEPARATOR, KNOWLEDGE_SEPARATOR }) {
			int i = id.indexOf(separator);
			if (i >= 0 && i < end) {
				end = i;
			}
		}
		return id.substring(0, end);
	}

	public static String getKnowledgeSpaceInId(String id) {
		int i = id.indexOf(KNOWLEDGE_SEPARATOR);
		return i < 0 ? null : id.substring(i + KNOWLEDGE_SEPARATOR.length());
	}
}
