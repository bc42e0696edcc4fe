package org.calnolin.cloudlibrary.repository;

import a.a.s;
import a.a.u;

public final class CloudRepository$12 implements u<Boolean> {
  final CloudRepository repository;
  
  final String id;
  
  public CloudRepository$12(CloudRepository repository, String id) {
    this.repository = repository;
    this.id = id;
  }
  
  public void a(s<Boolean> emitter) {
    // Queries the database on the subscribing thread and emits exactly one Boolean.
    boolean exists = repository.database.accountDao().hasAccount(id);
    emitter.a(Boolean.valueOf(exists));
  }
}
