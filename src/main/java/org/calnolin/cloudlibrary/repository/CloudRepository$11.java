package org.calnolin.cloudlibrary.repository;

import a.a.b_2;
import a.a.d_2;

import org.calnolin.cloudlibrary.model.service.CloudService;
import org.calnolin.cloudlibrary.storage.AccountRecord;

public final class CloudRepository$11 implements d_2 {
  final CloudRepository repository;
  
  final CloudService account;
  
  final String name;
  
  public CloudRepository$11(CloudRepository repository, CloudService account, String name) {
    this.repository = repository;
    this.account = account;
    this.name = name;
  }
  
  public void a(b_2 emitter) {
    // Stores the account id, the access token from the service's config entry and the given name;
    // completes right after the insert returns.
    repository.database.accountDao().insert(new AccountRecord(account.getId(), account.config.entry.accessToken, name));
    emitter.j_();
  }
}
