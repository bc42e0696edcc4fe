package org.calnolin.cloudlibrary.repository;

import a.a.d.f;

import org.calnolin.cloudlibrary.network.credentials.Credentials;
import org.calnolin.cloudlibrary.network.credentials.stored.StoredCredentials;
import org.calnolin.cloudlibrary.storage.AccountRecord;
import org.calnolin.cloudlibrary.storage.AccountRow;

public final class CloudRepository$1 implements f {
  final CloudRepository repository;
  
  final Class type;
  
  public CloudRepository$1(CloudRepository repository, Class type) {
    this.repository = repository;
    this.type = type;
  }
  
  /**
   * Looks up stored credentials by the record's id and combines them with the record's fields.
   * type.cast throws ClassCastException if type is not a supertype of StoredCredentials.
   */
  public Object a(Object result) {
    final AccountRecord record = (AccountRecord) result;
    return repository.database.credentialDao().findById(record.id).a(new f() {
          public Object a(Object value) {
            AccountRow row = (AccountRow) value;
            Credentials credentials = (Credentials) type.cast(new StoredCredentials(row.type, row.credentials));
            return new CloudAccount<>(record.id, record.type, credentials, record.accessToken);
          }
        });
  }
}
