/* Stand-in for Firebase Storage's reference, which no registry here serves: only a field's type. */
package com.google.firebase.storage;

public class StorageReference {
}
