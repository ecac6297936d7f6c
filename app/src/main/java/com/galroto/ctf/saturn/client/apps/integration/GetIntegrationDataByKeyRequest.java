/*
 * Carries the three strings the data lookup needs: the namespace id, the id of the object the data
 * belongs to, and the key of the value within that namespace.
 */
package com.galroto.ctf.saturn.client.apps.integration;

public class GetIntegrationDataByKeyRequest {

    private String namespaceId;
    private String objectId;
    private String key;

    public String getNamespaceId() {
        return this.namespaceId;
    }
    
    public String getObjectId() {
        return this.objectId;
    }
    
    public String getKey() {
        return this.key;
    }
    
    public void setNamespaceId(String namespaceId) {
        this.namespaceId = namespaceId;
    }
    
    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public void setKey(String key) {
        this.key = key;
    }

}
