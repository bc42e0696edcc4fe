package org.calnolin.cloudlibrary.repository;

import a.a.b_2;
import a.a.d_2;

import org.calnolin.cloudlibrary.storage.AccountRow;
import org.calnolin.cloudlibrary.storage.AppDatabase;

public final class CloudRepository$6 implements d_2 {
  final CloudRepository repository;
  
  final String id;
  
  final String type;
  
  final String credentials;
  
  public CloudRepository$6(CloudRepository repository, String id, String type, String credentials) {
    this.repository = repository;
    this.id = id;
    this.type = type;
    this.credentials = credentials;
  }
  
  public void a(b_2 emitter) {
    // Fetches AppDatabase afresh instead of using repository.database. The row keeps id, type and
    // credentials as given; CloudRepository$1 reads them back by id.
    AppDatabase appDatabase = AppDatabase.getInstance(repository.context);
    AccountRow accountRow = new AccountRow(id, type, credentials);
    appDatabase.credentialDao().insert(accountRow);
    emitter.j_();
  }
}
