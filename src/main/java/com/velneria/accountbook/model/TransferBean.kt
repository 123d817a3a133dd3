/*
 * Turns a BalanceChangeNote into a display bean for a transfer between two pay accounts, fetching
 * both accounts from the repository. If the other account cannot be found, construction fails. The
 * sign of the note's difference chooses an outgoing or incoming description.
 */
package com.velneria.accountbook.model

import com.velneria.accountbook.App
import com.velneria.accountbook.base.BaseBean
import com.velneria.accountbook.data.AccountBookRepository
import com.velneria.accountbook.model.DatabaseEntity.BalanceChangeNote
import com.velneria.accountbook.model.DatabaseEntity.PayAccount
import com.velneria.meirisheng.R

data class TransferBean(
	var balanceChangeNote: BalanceChangeNote,
	var payAccountName: String,
	var remark: String?,
	var money: Double,
	var description: String
) : BaseBean() {
	companion object {
		@JvmStatic
		fun fromBalanceChangeNote(note: BalanceChangeNote): TransferBean {
			// A missing own account is replaced by getEmptyPayAccount(), so the require below
			// mainly trips when the other account is absent.
			val payAccount = AccountBookRepository.getInstance().getPayAccount(note.payAccountId)
				?: PayAccount.getEmptyPayAccount()
			val anotherPayAccount = AccountBookRepository.getInstance().getPayAccount(note.otherPayAccountId)

			// Throws IllegalArgumentException on failure; afterwards both values are smart-cast to
			// non-null.
			require(!(payAccount == null || anotherPayAccount == null)) { "这个 BalanceChangeNote 不是转账" }

			// A difference of -50 selects transfer_to with the other account's name, while zero or
			// positive selects transfer_from.
			val description = if (note.difference < 0) {
				App.getInstance().getString(R.string.transfer_to, anotherPayAccount.name)
			} else {
				App.getInstance().getString(R.string.transfer_from, anotherPayAccount.name)
			}//金钱的出入
			return TransferBean(
				note,
				payAccount.name,
				note.remark,
				note.difference.toDouble(),
				description
			)
		}
	}
}
