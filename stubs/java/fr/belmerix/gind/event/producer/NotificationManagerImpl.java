// Stand-in for the maker's WS-Notification producer: a web service where a consumer subscribes its address to a
// topic of the producer's topic set; each notification on a topic is posted to the consumers subscribed to it, as
// a SOAP 1.1 WS-Notification Notify message holding the event, with the context entries as SOAP headers.
package fr.belmerix.gind.event.producer;

import gind.org.oasis_open.docs.wsn.t_1.GJaxbTopicSetType;

import java.io.StringWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.Marshaller;

@WebService(serviceName = "NotificationProducer", targetNamespace = "http://www.gind.belmerix.fr/event/producer")
public class NotificationManagerImpl {

	private static final Logger LOG = LoggerFactory.getLogger(NotificationManagerImpl.class.getName());

	private final String address;
	private final String producerName;
	private final Set<QName> topics = ConcurrentHashMap.newKeySet();
	private final Map<QName, Set<String>> subscriptions = new ConcurrentHashMap<QName, Set<String>>();
	private final Notifier notifier = new Notifier();

	/**
	 * The storage address, the properties, the extension and the resource
	 * managers are not used by this stand-in.
	 */
	public NotificationManagerImpl(String address, String storageAddress, String producerName, Map<?, ?> properties, GJaxbTopicSetType topicSet,
			Object extension, ResourcesManager[] resourcesManagers) {
		this.address = address;
		this.producerName = producerName;
		for (Object topic : topicSet.getAny()) {
			if (topic instanceof Element) {
				Element e = (Element) topic;
				topics.add(new QName(e.getNamespaceURI(), e.getLocalName()));
			}
		}
	}

	/** Subscribes the consumer to the topic, given as {namespace}name; false when the topic is not one of the producer. */
	@WebMethod
	public boolean subscribe(@WebParam(name = "consumerAddress") String consumerAddress, @WebParam(name = "topic") String topic) {
		QName t = QName.valueOf(topic);
		if (!topics.contains(t)) {
			return false;
		}
		subscriptions.computeIfAbsent(t, k -> new CopyOnWriteArraySet<String>()).add(consumerAddress);
		LOG.info("{}: {} subscribed to {}", producerName, consumerAddress, topic);
		return true;
	}

	@WebMethod(exclude = true)
	public Notifier getNotifier() {
		return notifier;
	}

	@WebMethod(exclude = true)
	public String getAddress() {
		return address;
	}

	public class Notifier {

		private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

		/** Posts the event to the consumers of the topic; answers the consumers reached. The flag is not used here. */
		public List<String> sendNotificationOnTopic(Object event, QName topic, Map<QName, String> context, boolean flag) throws Exception {
			List<String> reached = new ArrayList<String>();
			Set<String> consumers = subscriptions.get(topic);
			if (consumers == null || consumers.isEmpty()) {
				return reached;
			}
			String message = notifyMessage(event, topic, context);
			for (String consumer : consumers) {
				try {
					HttpResponse<Void> res = http.send(HttpRequest.newBuilder(URI.create(consumer)).timeout(Duration.ofSeconds(10))
							.header("Content-Type", "text/xml; charset=utf-8").header("SOAPAction", "\"\"")
							.POST(HttpRequest.BodyPublishers.ofString(message)).build(), HttpResponse.BodyHandlers.discarding());
					if (res.statusCode() / 100 == 2) {
						reached.add(consumer);
					}
				} catch (Exception e) {
					LOG.warn("{}: notification on {} not delivered to {}: {}", producerName, topic, consumer, e.getMessage());
				}
			}
			return reached;
		}

		private String notifyMessage(Object event, QName topic, Map<QName, String> context) throws Exception {
			StringWriter eventXml = new StringWriter();
			Marshaller marshaller = JAXBContext.newInstance(event.getClass()).createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FRAGMENT, true);
			marshaller.marshal(event, eventXml);
			StringBuilder headers = new StringBuilder();
			for (Map.Entry<QName, String> entry : context.entrySet()) {
				headers.append("<h:").append(entry.getKey().getLocalPart()).append(" xmlns:h=\"").append(entry.getKey().getNamespaceURI()).append("\">")
						.append(escape(entry.getValue())).append("</h:").append(entry.getKey().getLocalPart()).append(">");
			}
			return "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Header>" + headers
					+ "</soap:Header><soap:Body><wsnt:Notify xmlns:wsnt=\"http://docs.oasis-open.org/wsn/b-2\"><wsnt:NotificationMessage>"
					+ "<wsnt:Topic Dialect=\"http://docs.oasis-open.org/wsn/t-1/TopicExpression/Simple\" xmlns:t=\"" + topic.getNamespaceURI() + "\">t:"
					+ topic.getLocalPart() + "</wsnt:Topic><wsnt:ProducerReference><wsa:Address xmlns:wsa=\"http://www.w3.org/2005/08/addressing\">"
					+ escape(address) + "</wsa:Address></wsnt:ProducerReference><wsnt:Message>" + eventXml
					+ "</wsnt:Message></wsnt:NotificationMessage></wsnt:Notify></soap:Body></soap:Envelope>";
		}

		private String escape(String text) {
			return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		}
	}
}
