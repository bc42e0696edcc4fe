package org.calnolin.cloudlibrary.repository;

import a.a.b_2;
import a.a.d_2;

public final class CloudRepository$3 implements d_2 {
  final CloudRepository repository;
  
  final String id;
  
  public CloudRepository$3(CloudRepository repository, String id) {
    this.repository = repository;
    this.id = id;
  }
  
  public void a(b_2 emitter) {
    // Removes the account row before its credentials, both keyed by the same id, then completes.
    repository.database.accountDao().delete(id);
    repository.database.credentialDao().delete(id);
    emitter.j_();
  }
}
