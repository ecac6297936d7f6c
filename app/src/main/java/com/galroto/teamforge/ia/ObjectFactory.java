package com.galroto.teamforge.ia;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the com.galroto.teamforge.ia package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    private final static QName _OneTimeToken_QNAME = new QName("http://www.collab.net/teamforge/integratedapp", "OneTimeToken");
    private final static QName _IntegratedAppFault_QNAME = new QName("http://www.collab.net/teamforge/integratedapp", "IntegratedAppFault");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.galroto.teamforge.ia
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link ScmFile }
     * 
     */
    public ScmFile createScmFile() {
        // Every create method returns a new object with no fields set, so callers never share
        // state between calls. Listing a type here is what lets a JAXBContext built for this
        // package know it.
        return new ScmFile();
    }

    /**
     * Create an instance of {@link BaseResponse }
     * 
     */
    public BaseResponse createBaseResponse() {
        // Base response type, separate from BaseRequest below.
        return new BaseResponse();
    }

    /**
     * Create an instance of {@link SCMPreCommitRequest }
     * 
     */
    public SCMPreCommitRequest createSCMPreCommitRequest() {
        // The plain and the Detailed pre-commit requests are distinct types, and each has its own
        // factory method.
        return new SCMPreCommitRequest();
    }

    /**
     * Create an instance of {@link SCMPostCommitRequest }
     * 
     */
    public SCMPostCommitRequest createSCMPostCommitRequest() {
        // Plain post-commit request. The Detailed variant has its own method further down.
        return new SCMPostCommitRequest();
    }

    /**
     * Create an instance of {@link GetTemplateMetadataRequest }
     * 
     */
    public GetTemplateMetadataRequest createGetTemplateMetadataRequest() {
        return new GetTemplateMetadataRequest();
    }

    /**
     * Create an instance of {@link CreateProjectConfigurationRequest }
     * 
     */
    public CreateProjectConfigurationRequest createCreateProjectConfigurationRequest() {
        return new CreateProjectConfigurationRequest();
    }

    /**
     * Create an instance of {@link UpdateUserRequest }
     * 
     */
    public UpdateUserRequest createUpdateUserRequest() {
        return new UpdateUserRequest();
    }

    /**
     * Create an instance of {@link EditProjectConfigurationRequest }
     * 
     */
    public EditProjectConfigurationRequest createEditProjectConfigurationRequest() {
        return new EditProjectConfigurationRequest();
    }

    /**
     * Create an instance of {@link PageComponentContentRequest }
     * 
     */
    public PageComponentContentRequest createPageComponentContentRequest() {
        return new PageComponentContentRequest();
    }

    /**
     * Create an instance of {@link GetTitleRequest }
     * 
     */
    public GetTitleRequest createGetTitleRequest() {
        return new GetTitleRequest();
    }

    /**
     * Create an instance of {@link KeyValuesPair }
     * 
     */
    public KeyValuesPair createKeyValuesPair() {
        // KeyValuesPair and KeyValuePair are different types. Pick the one the schema field
        // expects.
        return new KeyValuesPair();
    }

    /**
     * Create an instance of {@link DetailedSCMPreCommitRequest }
     * 
     */
    public DetailedSCMPreCommitRequest createDetailedSCMPreCommitRequest() {
        // Detailed pre-commit request. It is paired with DetailedSCMPreCommitResponse.
        return new DetailedSCMPreCommitRequest();
    }

    /**
     * Create an instance of {@link GetTitleResponse }
     * 
     */
    public GetTitleResponse createGetTitleResponse() {
        return new GetTitleResponse();
    }

    /**
     * Create an instance of {@link GetConfigurationParametersRequest }
     * 
     */
    public GetConfigurationParametersRequest createGetConfigurationParametersRequest() {
        return new GetConfigurationParametersRequest();
    }

    /**
     * Create an instance of {@link DetailedSCMPreCommitResponse }
     * 
     */
    public DetailedSCMPreCommitResponse createDetailedSCMPreCommitResponse() {
        return new DetailedSCMPreCommitResponse();
    }

    /**
     * Create an instance of {@link DeleteProjectConfigurationRequest }
     * 
     */
    public DeleteProjectConfigurationRequest createDeleteProjectConfigurationRequest() {
        return new DeleteProjectConfigurationRequest();
    }

    /**
     * Create an instance of {@link Configuration }
     * 
     */
    public Configuration createConfiguration() {
        // Configuration and ConfigurationParameter are separate types, and each gets its own
        // method.
        return new Configuration();
    }

    /**
     * Create an instance of {@link CreateTemplatizedProjectConfigurationRequest }
     * 
     */
    public CreateTemplatizedProjectConfigurationRequest createCreateTemplatizedProjectConfigurationRequest() {
        return new CreateTemplatizedProjectConfigurationRequest();
    }

    /**
     * Create an instance of {@link GetTemplateMetadataResponse }
     * 
     */
    public GetTemplateMetadataResponse createGetTemplateMetadataResponse() {
        return new GetTemplateMetadataResponse();
    }

    /**
     * Create an instance of {@link SearchRequest }
     * 
     */
    public SearchRequest createSearchRequest() {
        return new SearchRequest();
    }

    /**
     * Create an instance of {@link KeyValuePair }
     * 
     */
    public KeyValuePair createKeyValuePair() {
        return new KeyValuePair();
    }

    /**
     * Create an instance of {@link User }
     * 
     */
    public User createUser() {
        return new User();
    }

    /**
     * Create an instance of {@link GetTemplateContentResponse }
     * 
     */
    public GetTemplateContentResponse createGetTemplateContentResponse() {
        return new GetTemplateContentResponse();
    }

    /**
     * Create an instance of {@link IntegratedAppFaultDetail }
     * 
     */
    public IntegratedAppFaultDetail createIntegratedAppFaultDetail() {
        // This is the detail object only. Wrap it with createIntegratedAppFault so it marshals
        // under the IntegratedAppFault element name.
        return new IntegratedAppFaultDetail();
    }

    /**
     * Create an instance of {@link CreateTemplateRequest }
     * 
     */
    public CreateTemplateRequest createCreateTemplateRequest() {
        return new CreateTemplateRequest();
    }

    /**
     * Create an instance of {@link GetTemplateContentRequest }
     * 
     */
    public GetTemplateContentRequest createGetTemplateContentRequest() {
        return new GetTemplateContentRequest();
    }

    /**
     * Create an instance of {@link GetProjectIdRequest }
     * 
     */
    public GetProjectIdRequest createGetProjectIdRequest() {
        return new GetProjectIdRequest();
    }

    /**
     * Create an instance of {@link SCMPreCommitResponse }
     * 
     */
    public SCMPreCommitResponse createSCMPreCommitResponse() {
        return new SCMPreCommitResponse();
    }

    /**
     * Create an instance of {@link PageComponentContentResponse }
     * 
     */
    public PageComponentContentResponse createPageComponentContentResponse() {
        return new PageComponentContentResponse();
    }

    /**
     * Create an instance of {@link GetPageComponentParametersResponse }
     * 
     */
    public GetPageComponentParametersResponse createGetPageComponentParametersResponse() {
        return new GetPageComponentParametersResponse();
    }

    /**
     * Create an instance of {@link BaseRequest }
     * 
     */
    public BaseRequest createBaseRequest() {
        // Base request type, separate from BaseResponse above.
        return new BaseRequest();
    }

    /**
     * Create an instance of {@link DetailedSCMPostCommitRequest }
     * 
     */
    public DetailedSCMPostCommitRequest createDetailedSCMPostCommitRequest() {
        // Detailed post-commit request, distinct from SCMPostCommitRequest.
        return new DetailedSCMPostCommitRequest();
    }

    /**
     * Create an instance of {@link CreateUserRequest }
     * 
     */
    public CreateUserRequest createCreateUserRequest() {
        return new CreateUserRequest();
    }

    /**
     * Create an instance of {@link SearchResponse }
     * 
     */
    public SearchResponse createSearchResponse() {
        return new SearchResponse();
    }

    /**
     * Create an instance of {@link ValidateParametersForTemplatizedProjectRequest }
     * 
     */
    public ValidateParametersForTemplatizedProjectRequest createValidateParametersForTemplatizedProjectRequest() {
        return new ValidateParametersForTemplatizedProjectRequest();
    }

    /**
     * Create an instance of {@link GetConfigurationParametersResponse }
     * 
     */
    public GetConfigurationParametersResponse createGetConfigurationParametersResponse() {
        return new GetConfigurationParametersResponse();
    }

    /**
     * Create an instance of {@link ConfigurationParameter }
     * 
     */
    public ConfigurationParameter createConfigurationParameter() {
        return new ConfigurationParameter();
    }

    /**
     * Create an instance of {@link GetProjectIdResponse }
     * 
     */
    public GetProjectIdResponse createGetProjectIdResponse() {
        return new GetProjectIdResponse();
    }

    /**
     * Create an instance of {@link GetPageComponentParametersRequest }
     * 
     */
    public GetPageComponentParametersRequest createGetPageComponentParametersRequest() {
        return new GetPageComponentParametersRequest();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.collab.net/teamforge/integratedapp", name = "OneTimeToken")
    public JAXBElement<String> createOneTimeToken(String value) {
        // A null scope is stored as GlobalScope, matching a top-level element. A null value gives
        // an element whose isNil() is true.
        return new JAXBElement<String>(_OneTimeToken_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link IntegratedAppFaultDetail }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.collab.net/teamforge/integratedapp", name = "IntegratedAppFault")
    public JAXBElement<IntegratedAppFaultDetail> createIntegratedAppFault(IntegratedAppFaultDetail value) {
        // Wrapping lets the detail marshal under the element name IntegratedAppFault instead of
        // its type name.
        return new JAXBElement<IntegratedAppFaultDetail>(_IntegratedAppFault_QNAME, IntegratedAppFaultDetail.class, null, value);
    }

}
