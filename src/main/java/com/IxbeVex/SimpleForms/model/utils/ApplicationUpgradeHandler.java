package com.IxbeVex.SimpleForms.model.utils;

import android.content.Context;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.model.db.Account;
import com.IxbeVex.SimpleForms.model.db.AccountDAO;
import com.IxbeVex.SimpleForms.model.db.AnswerDAO;
import com.IxbeVex.SimpleForms.model.db.Audio;
import com.IxbeVex.SimpleForms.model.db.AudioDAO;
import com.IxbeVex.SimpleForms.model.db.DatabaseHelper;
import com.IxbeVex.SimpleForms.model.db.DocumentDAO;
import com.IxbeVex.SimpleForms.model.db.Order;
import com.IxbeVex.SimpleForms.model.db.OrderDAO;
import com.IxbeVex.SimpleForms.model.db.Photo;
import com.IxbeVex.SimpleForms.model.db.PhotoDAO;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.File;
import java.util.List;

/**
 * Обработчик обновления приложения с одной версии на другую
 */
public class ApplicationUpgradeHandler {
	static final String TAG = "SF_Upgrade";

	/**
	 * Each step catches its own errors, so one failing step never stops the ones after it. The
	 * trim merge runs before the duplicate search, and the localCount recount runs after both, so
	 * orders whose localCount a merge cleared get recounted.
	 */
	public static void processUpdate(Context context, int currentVersion, int newVersion) {
		updateAccountsTrim(context); // Объединить аккаунты с пробелом в конце логина и без него
		updateAccountsDoubles(context); // здесь искать дубли
		// пересчитываем localCount по документам на устройстве
		updateLocalCountBug(context);

		// Отвязываем аудио от несуществующих заказов.
		findAudioForClosetOrders(context);

		// Удаляем аудио и фото без документов у закрытых заказов.
		findIncompleteDocumentsLostThings(context, currentVersion);

		// удаляем ответы, которые не соответствуют документам.
		removeLostAnswers(context, currentVersion);

		// Вывод в лог файл
		LogManager.writeLog(String.format("Application updated from %d to %s", currentVersion, App.version));


		// Всегда показываем пользователю тест оборудования после обновления...
		App.getApplicationSettings().setShowingSelfTestDialog(true);
		App.getApplicationSettings().setAppVersionCode(newVersion);
	}

	/**
	 * Проставить заказам, у которых localCount не больше нуля, число отправленных документов на устройстве.
	 */
	private static void updateLocalCountBug(Context ctx) {
		try {
			DatabaseHelper helper = OpenHelperManager.getHelper(ctx, DatabaseHelper.class);
			OrderDAO orderDao = helper.getOrderDAO();
			DocumentDAO docDao = helper.getDocumentDAO();

			for(Order order : orderDao.queryForAll()) {
				// Не затрагиваем заказы с localCount > 0
				if (order.getLocalCount() <= 0) {
					// Only orders with localCount of 0 or below have it replaced by their count of
					// documents marked as sent.
					int sendedGood = docDao.getCountSendedGoodByOrder(order.getId());
					UpdateBuilder<Order, String> builder = orderDao.updateBuilder();
					builder.updateColumnValue("localCount", sendedGood).where().idEq(order.getId());
					orderDao.update(builder.prepare());
				}
			}
		} catch (Throwable t) {
			LogManager.logError(TAG, "Error on update orders local count by documents on device", t);
		}
	}

	/**
	 * Для логинов с пробелом в конце: если аккаунт с обрезанным (.trim()) логином на том же сервере уже есть,
	 * данные переносятся на него и исходный аккаунт удаляется, иначе аккаунт переименовывается.
	 */
	private static void updateAccountsTrim(Context context) {
		try {
			DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
			AccountDAO accountDAO = helper.getAccountDAO();
			OrderDAO orderDAO = helper.getOrderDAO();
			DocumentDAO docDAO = helper.getDocumentDAO();

			for (Account account : accountDAO.getListAccount()) {
				// Only logins ending in a space are touched, and trim also strips any leading
				// spaces from them.
				if (account.getLogin().endsWith(" ")) {
					String trimed = account.getLogin().trim();
					// A match counts only on the same server address.
					Account exists = accountDAO.getAccountByLogin(trimed, account.getServerAddress());
					if (exists != null) {
						LogManager.writeLog("Join '" + account.getLogin() + "' to '" + exists.getLogin() + "'");
						String targetId = exists.getId();
						String sourceId = account.getId();
						// Orders, AControl, documents and audio are moved before the source
						// account row is deleted.
						LogManager.writeLog("Moved " + orderDAO.updateAccountId(sourceId, targetId) + " orders");
						LogManager.writeLog("Moved " + helper.getAControlDAO().updateAccountId(sourceId, targetId) + " AControl");
						LogManager.writeLog("Moved " + docDAO.updateAccountId(sourceId, targetId) + " documents");
						LogManager.writeLog("Moved " + helper.getAudioDAO().updateAccountId(sourceId, targetId) + " audio");

						accountDAO.delete(account);
						LogManager.writeLog("Account '" + account.getLogin() + "' (" + sourceId + ") deleted");
						LogManager.writeLog("Updated " + orderDAO.clearLocalCountById(targetId) + " orders");
					} else {
						LogManager.writeLog("Rename account from '" + account.getLogin() + "' to '" + trimed + "'");
						// Renaming keeps the id, so dependent rows need no update.
						accountDAO.createOrUpdate(new Account(account.getId(), trimed, trimed,
								account.getPassword(), account.getServerAddress()));
					}
				}
			}

		} catch (Throwable e) {
			LogManager.logError(TAG, "Error on merge accounts", e);
		}
	}

	/**
	 * прошуерах по списку аккаунтов и определяем те, которые у нас совпадают (одинаоквый логин, один сервер)
	 * Всегда остается первый
	 */
	private static void updateAccountsDoubles(Context context){
		try {
			DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
			AccountDAO accountDAO = helper.getAccountDAO();
			OrderDAO orderDAO = helper.getOrderDAO();
			DocumentDAO docDAO = helper.getDocumentDAO();
			QueryBuilder<Account, String> builder = accountDAO.queryBuilder();
			// Returns one row per login and server pair that occurs more than once, with only
			// those two columns filled.
			builder.selectColumns("login", "serverAddress").groupBy
					("serverAddress").groupBy("login").having("COUNT(*) > 1");
			List<Account> resultsList = accountDAO.query(builder.prepare()); // здесь список со всеми совпадениями
			for (Account doubleLoginAcc : resultsList) {
				// здесь получем список с аккаунтами с одинаковыми параметрами login и server
				QueryBuilder<Account,String> builder2 = accountDAO.queryBuilder();
				Where<Account,String> where = builder2.where();
				where.eq("login",
						doubleLoginAcc.getLogin()).and().eq("serverAddress",
						doubleLoginAcc.getServerAddress());
				List<Account> tempResultsList = builder2.query();
				// параметр того аккаунта к которому присоединяем id, documents, orders

				String targetId = tempResultsList.get(0).getId();
				for (int i = 1; i < tempResultsList.size();i++){
					String sourceId = tempResultsList.get(i).getId(); // присоединяемый аккаунт
					LogManager.writeLog("Join '" + sourceId + "' to '" + targetId + "'");
					LogManager.writeLog("Moved " + orderDAO.updateAccountId(sourceId, targetId) + " orders");
					LogManager.writeLog("Moved " + helper.getAControlDAO().updateAccountId(sourceId, targetId) + " AControl");
					LogManager.writeLog("Moved " + docDAO.updateAccountId(sourceId, targetId) + " documents");
					LogManager.writeLog("Moved " + helper.getAudioDAO().updateAccountId(sourceId, targetId) + " audio");
					// deleteById returns the number of rows removed, and 0 is logged as a failed
					// delete.
					int delResult = accountDAO.deleteById(sourceId);

					LogManager.writeLog("Account '" + sourceId + "' " + ((delResult > 0 ) ? "deleted" : ("delete failed " + delResult)));
				}

				// Runs once per duplicate group, after all of its accounts are merged.
				LogManager.writeLog("Clear local count for "+ orderDAO.clearLocalCountById(targetId) + " orders");
			}
		} catch (Exception e){
			LogManager.logError(TAG, "error on updateAccountsDoubles", e);
		}
	}

	/**
	 * Ищем аудио, у которых указан orderId, но такого заказа нет, и ставим им orderId = "".
	 */
	private static void findAudioForClosetOrders(Context context){
		try {
			DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
			OrderDAO orderDao = helper.getOrderDAO();
			AudioDAO audioDao = helper.getAudioDAO();
			QueryBuilder<Audio, String> builder = audioDao.queryBuilder();
			builder.where().ne("orderId","");
			// One row per distinct orderId is enough, because the update below covers every audio
			// row of that order.
			builder.groupBy("orderId").distinct();
			List<Audio> result = builder.query();
			for(Audio audio : result) {
				if(!orderDao.idExists(audio.getOrderId())){
					UpdateBuilder<Audio, String> builderForUpdate = audioDao.updateBuilder();
					builderForUpdate.where().eq("orderId", audio.getOrderId());
					builderForUpdate.updateColumnValue("orderId","");
					// A single update clears orderId for every audio row that points at the
					// missing order.
					builderForUpdate.update();
				}
			}
		} catch (Throwable t) {
			LogManager.e("SF_Upgrade", "Error on findAudioForClosetOrders");
		}
	}

	/**
	 * удаляем ответы, которые не прикреплены ни к одному документу.
	 */
	private static void removeLostAnswers(Context context, int currentVersion) {
		// Только при обновлении с версии 201 и ниже
		if (currentVersion > 201) {
			return;
		}
		try {
			DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
			AnswerDAO answerDAO = helper.getAnswerDAO();
			DocumentDAO documentDAO = helper.getDocumentDAO();
			int lostDocumentsCount = 0;
			int lostAnswersCount = 0;
			// Each document id referenced by answers is checked once. Answers of missing documents
			// are deleted and counted.
			for(String documentId : answerDAO.getDocumentIds()) {
				if (!documentDAO.idExists(documentId)) {
					lostDocumentsCount++;
					lostAnswersCount += answerDAO.deleteAnswerForDocument(documentId);
				}
			}
			LogManager.writeLog(String.format("found %d lost documents, and removed %d answers", lostDocumentsCount, lostAnswersCount));
		} catch (Throwable t) {
			LogManager.logError(TAG, "lost answer clear error", t);
		}
	}


	/**
	 * Для закрытых на сервере заказов проверяются все аудио и фото по идентификатору документа, при его отсутствии
	 * записи удаляются из базы, а файлы с диска (если они имеются).
	 */
	private static void findIncompleteDocumentsLostThings(Context context, int currentVersion) {
		// Только при обновлении с версии 201 и ниже
		if (currentVersion > 201 ) {
			return;
		}
		try {
			DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
			OrderDAO orderDAO = helper.getOrderDAO();
			AudioDAO audioDAO = helper.getAudioDAO();

			PhotoDAO photoDAO = helper.getPhotoDAO();

			DocumentDAO documentDAO = helper.getDocumentDAO();

			// Перебираем закрытые на сервере заказы
			for (Order order : orderDAO.findClosedOnServer() ) {
				int audiosRemovedCount = 0, photosRemovedCount = 0;
				// удаляем аудио
				for (Audio audio : audioDAO.getByOrder(order.getId())) {
					if (!documentDAO.idExists(audio.getId())) {
						File f = new File(audio.getFilePath());
						// A file that cannot be deleted is only logged, and its database row is
						// removed anyway.
						if (f.exists() && !f.delete())
							LogManager.writeLog(String.format("Can't delete audio file '%s'", f.getAbsolutePath()));
						audioDAO.deleteById(audio.getId());
						audiosRemovedCount++;
					}
				}
				for (String documentId : photoDAO.getDocumentsByOrder(order.getId(), false)) {
					if (!documentDAO.idExists(documentId)) {
						for (Photo photo : photoDAO.getByDocumentId(documentId)) {
							File f = new File(photo.getPath());
							if (f.exists() && !f.delete())
								LogManager.writeLog(String.format("Can't delete media file '%s'", f.getAbsolutePath()));
						}
						photosRemovedCount += photoDAO.deleteByDocumentId(documentId);
					}
				}
				LogManager.writeLog(String.format("for closed order %s found lost and removed %d audios and %d photos", order.getId(), audiosRemovedCount, photosRemovedCount));
			}
		} catch (Throwable t) {
			LogManager.logError(TAG, "find lost things", t);
		}
	}
}
