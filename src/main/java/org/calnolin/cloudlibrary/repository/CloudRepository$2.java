package org.calnolin.cloudlibrary.repository;

import a.a.s;
import a.a.u;

public final class CloudRepository$2 implements u<Boolean> {
  final CloudRepository repository;
  
  final String id;
  
  public CloudRepository$2(CloudRepository repository, String id) {
    this.repository = repository;
    this.id = id;
  }
  
  public void a(s<Boolean> emitter) {
    // Like the account check, but uses hasService; emits exactly one Boolean.
    boolean exists = repository.database.accountDao().hasService(id);
    emitter.a(Boolean.valueOf(exists));
  }
}
