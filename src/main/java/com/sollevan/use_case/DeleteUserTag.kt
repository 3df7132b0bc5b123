/*
 * Deletes a user-defined tag by name after looking it up through the tag DAO.
 */
package com.sollevan.use_case

import com.sollevan.autopieapp.data.dbService.AppDatabase
import com.sollevan.autopieapp.domain.ViewModelError

import timber.log.Timber

class DeleteUserTag(
  private val dbService: AppDatabase
) {
  operator fun invoke(name: String): Boolean {
    val tag = dbService.userTagsDao().getTagByName(name)

    // A name with no stored tag throws TagNotDeletable, so the method never returns false.
    if(null != tag) {
      dbService.userTagsDao().delete(tag)
      Timber.d("Deleted user tag: ${name}")
    } else {
      Timber.d("Tag: ${name} cannot be deleted because it is not a user defined tag.")
      throw ViewModelError.TagNotDeletable
    }
    return true
  }
}
