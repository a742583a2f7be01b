// Stand-in for the mapper the data-binding compiler generates for each app: DataBindingUtil loads
// this class by name, and it hands on to the app's own com.cyriro.hghkf.DataBinderMapperImpl.
package androidx.databinding;

public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.cyriro.hghkf.DataBinderMapperImpl());
    }
}
