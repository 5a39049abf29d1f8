package fr.belmerix.gind.gov.core.util;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.gind.emac.gov.core_gov.CoreGov;

public interface CorePopulateInterceptor {

    /**
     * Check if the node received in argument is concerned by the interceptor implementation
     *
     * @param node
     * @return <b>true</b> if node concerned, <b>false</b> otherwise
     */
    boolean isConcernedBy(GJaxbNode node);

    /**
     * Action to perform BEFORE the creation of a node
     */
    void actionBeforeAddNode(GJaxbNode node, String collaborationName, String knowledgeSpaceName) throws Exception;

    /**
     * Action to perform AFTER the creation of a node (usually this action is used to setup POST-TRAITEMENT)
     */
    void actionAfterAddNode(GJaxbNode node, String collaborationName, String knowledgeSpaceName) throws Exception;

    /**
     * Action to perform AFTER updating a node
     */
    void actionAfterUpdateNode(GJaxbNode node, String collaborationName, String knowledgeSpaceName) throws Exception;

    /**
     * Action to perform AFTER the deletion of a node (usually this action is used to setup POST-DELETION)
     */
    void actionAfterDeleteNode(GJaxbNode node, String collaborationName, String knowledgeSpace) throws Exception;

    /**
     * Injection of the CoreGov bean to be able to call its services
     */
    void setCoreGov(CoreGov core);

    /**
     * Get access to the CoreGov bean to be able to call its services (usually call from inside populate interceptor)
     */
    CoreGov getCoreGov();
}
