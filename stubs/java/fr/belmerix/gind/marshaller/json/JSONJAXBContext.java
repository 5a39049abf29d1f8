// Stand-in for the maker's marshaller library: JSON of the JAXB beans, named as in their schemas.
// An edge's source and target are written as the ids of the nodes and read back as nodes carrying only that id.
package fr.belmerix.gind.marshaller.json;

import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;

import java.io.IOException;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.fasterxml.jackson.module.jakarta.xmlbind.JakartaXmlBindAnnotationModule;

public class JSONJAXBContext {

	private static final JSONJAXBContext INSTANCE = new JSONJAXBContext();

	private final ObjectMapper mapper = new ObjectMapper();

	private JSONJAXBContext() {
		mapper.registerModule(new JakartaXmlBindAnnotationModule());
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
		mapper.addMixIn(GJaxbEdge.class, EdgeEnds.class);
	}

	public static JSONJAXBContext getInstance() {
		return INSTANCE;
	}

	/** The JSON of the bean, without a root key. */
	public String marshallAnyElement(Object jaxbObject) throws Exception {
		return mapper.writeValueAsString(jaxbObject);
	}

	/** Reads a JSON object whose single key names the bean, as in { "modeling" : {...} }. */
	public <T> T unmarshall(String json, Class<T> type) throws Exception {
		return mapper.treeToValue(mapper.readTree(json).elements().next(), type);
	}

	abstract static class EdgeEnds {
		@JsonSerialize(using = NodeAsId.class)
		@JsonDeserialize(using = NodeFromId.class)
		protected GJaxbNode source;

		@JsonSerialize(using = NodeAsId.class)
		@JsonDeserialize(using = NodeFromId.class)
		protected GJaxbNode target;
	}

	static class NodeAsId extends StdSerializer<GJaxbNode> {
		private static final long serialVersionUID = 1L;

		NodeAsId() {
			super(GJaxbNode.class);
		}

		@Override
		public void serialize(GJaxbNode node, JsonGenerator gen, SerializerProvider provider) throws IOException {
			gen.writeString(node.getId());
		}
	}

	static class NodeFromId extends StdDeserializer<GJaxbNode> {
		private static final long serialVersionUID = 1L;

		NodeFromId() {
			super(GJaxbNode.class);
		}

		@Override
		public GJaxbNode deserialize(JsonParser parser, DeserializationContext ctxt) throws IOException {
			GJaxbNode node = new GJaxbNode();
			node.setId(parser.getValueAsString());
			return node;
		}
	}
}
