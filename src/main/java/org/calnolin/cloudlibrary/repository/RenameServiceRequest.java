/*
 * Renames a stored account by passing accountId and newName to the account DAO, then calls j_ on
 * the emitter once that write returns.
 */
package org.calnolin.cloudlibrary.repository;

import a.a.b_2;
import a.a.d_2;

public final class RenameServiceRequest implements d_2 {
  final CloudRepository repository;
  
  final String accountId;
  
  final String newName;
  
  public RenameServiceRequest(CloudRepository repository, String accountId, String newName) {
    this.repository = repository;
    this.accountId = accountId;
    this.newName = newName;
  }
  
  public void a(b_2 emitter) {
    repository.database.accountDao().rename(accountId, newName);
    emitter.j_();
  }
}
