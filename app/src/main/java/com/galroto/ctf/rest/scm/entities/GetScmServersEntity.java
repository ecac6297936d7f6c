/*
 * Turns a server list into an unpaged collection of SCM server entities with a self link to
 * ScmServerController. Each row is converted with fromExternalSystemRow, using the endpoint the
 * map holds for that row's GUID. A null list gives an empty collection, and a null map or an
 * unknown GUID gives a null endpoint for that server.
 */
package com.galroto.ctf.rest.scm.entities;

import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.UnpagedEntityCollection;
import com.galroto.ctf.rest.scm.controller.ScmServerController;
import com.jalvinex.sf.server.services.scm.ScmExternalSystemList;
import com.jalvinex.sf.server.services.scm.ScmExternalSystemRow;

import io.swagger.annotations.ApiModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

@ApiModel("Collection of SCM servers")
@EntityVersion(1)
public class GetScmServersEntity extends UnpagedEntityCollection<GetScmServerEntity> {

  public GetScmServersEntity(Collection<GetScmServerEntity> items) {
    super(items);
  }

  public static GetScmServersEntity fromRmiList(ScmExternalSystemList list,
          Map<String, String> apiEndpoints, int version) {
    List<GetScmServerEntity> tmpList = new ArrayList<>();

    if (list != null) {
      for (Object serverObj : list) {
        // The list is iterated as raw Objects, so any element that is not a ScmExternalSystemRow
        // fails here with ClassCastException.
        ScmExternalSystemRow serverRow = (ScmExternalSystemRow) serverObj;
        String serverId = serverRow.getId().getGuid();
        // A server missing from the map gets a null endpoint, and its apiEndpoint key is then left
        // out of the JSON.
        String apiEndpoint = (apiEndpoints != null && apiEndpoints.containsKey(serverId)) ?
                apiEndpoints.get(serverId) : null;
        GetScmServerEntity entity = GetScmServerEntity.fromExternalSystemRow(serverRow,
                apiEndpoint, version);
        tmpList.add(entity);
      }
    }

    GetScmServersEntity result = new GetScmServersEntity(tmpList);
    // The self link is added after construction and points at the controller class, not at a
    // single server.
    result.getLinks().addSelf(Link.to(ScmServerController.class));

    return result;
  }

}
