package org.calnolin.cloudlibrary.repository;

import a.a.d.f;
import a.a.l;

import java.util.List;

public final class CloudRepository$5 implements f {
  final CloudRepository repository;
  
  public CloudRepository$5(CloudRepository repository) {
    this.repository = repository;
  }
  
  public Object a(Object results) {
    // results must be a List, or the cast throws ClassCastException.
    return l.a((List) results);
  }
}
