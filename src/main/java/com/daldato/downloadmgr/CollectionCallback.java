/*
 * Single-method callback that hands a raw Collection to its implementer.
 */
package com.daldato.downloadmgr;

import java.util.Collection;

public interface CollectionCallback {

    void onCollected(Collection apks);
}
