package androidx.databinding;

/**
 * The mapper that DataBindingUtil loads: the app's own mapper, which hands other layouts on to its
 * dependencies.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.garlevan.android.freevpn.DataBinderMapperImpl());
  }
}
