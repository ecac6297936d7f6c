/*
 * Wraps a list of package rows into a single unpaged JSON collection of GetPackageEntity items,
 * converting each row in iteration order.
 */
package com.galroto.ctf.rest.frs.entities;

import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.hypermedia.UnpagedEntityCollection;
import com.jalvinex.sf.server.services.frs.PackageList;
import com.jalvinex.sf.server.services.frs.PackageRow;

import java.util.ArrayList;
import java.util.Collection;

public class GetPackagesEntity extends UnpagedEntityCollection<GetPackageEntity> {

    public GetPackagesEntity(Collection<GetPackageEntity> items) {
        super(items);
    }

    /**
     * Replaces the inherited collection links; the factory sets none, so callers add them
     * afterwards.
     */
    public void setLinks(LinkMap links) {
        this.links = links;
    }

    /**
     * An empty list gives an empty collection without checking entityVersion. Otherwise any
     * version other than 1 makes the first fromPackageRow call throw.
     */
    public static GetPackagesEntity fromPackageList(PackageList<PackageRow> packageList, int entityVersion) {
        Collection<GetPackageEntity> entities = new ArrayList<GetPackageEntity>();
        for (PackageRow packageRow : packageList) {
            GetPackageEntity entity = GetPackageEntity.fromPackageRow(packageRow, entityVersion);
            entities.add(entity);
        }
        return new GetPackagesEntity(entities);
    }
}
