// Stand-in for androidx.databinding.DataBindingComponent, which the data-binding compiler generates
// for each app (empty here: the app binds no layout with data, see DataBinderMapperImpl).
package androidx.databinding;

public interface DataBindingComponent {
}
