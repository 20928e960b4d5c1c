package ru.norvolin.medi.prod.network.api;

/**
 * Integer codes grouped as error codes, session errors, offline request types, reception types and
 * visit types. The same number appears in several groups, so compare a value only against
 * constants from its own group.
 */
public abstract class ResultCodes {

    public static final int CODE_ERROR_NO_ERROR = 0;                                    //отсутствие ошибок
    public static final int CODE_ERROR_PARAMETR_IS_MISSING = 1;
    public static final int CODE_ERROR_ANY_FAULT = 2;
    public static final int CODE_ERROR_CAN_NOT_DELETE = 3;
    public static final int CODE_ERROR_INTERVAL_NOT_FREE = 4;
    public static final int CODE_ERROR_PASSWORD_RECOVERY_ERROR = 5;
    public static final int CODE_ERROR_PLEASE_WAIT_ONE_MINUTE = 6;
    public static final int CODE_ERROR_THE_CODE_IS_INVALID = 7;
    public static final int CODE_ERROR_FAILED_TO_SEND = 8;
    public static final int CODE_ERROR_REGISTRATION_FAILED = 9;
    public static final int CODE_ERROR_SUCH_PACIENT_DOES_NOT_EXIST = 10;
    public static final int CODE_ERROR_AUTORIZATION_FAILED = 11;
    public static final int CODE_ERROR_INVALID_VALUE_OF_SOURCE_DATA = 12;               //переданы неверные данные
    public static final int CODE_ERROR_INVALID_COMINATION_OF_SOURCE_DATA = 13;          //переданы данные, не совместимые друг с другом
    public static final int CODE_ERROR_PASSWORD_CHANGE_FAILED = 14;
    public static final int CODE_ERROR_QUALITY_ALREADY_APRECIATE = 15;                  //заявка уже была оценена
    public static final int CODE_ERROR_REPEAT_CALL = 16;                                //на этот номер телефона уже был отправлен звонок
    public static final int CODE_ERROR_REQUEST = 17;                                    //что-то пошло не так
    public static final int CODE_ERROR_VERSION = 18;                                    // версия устарела, необходимо проверить обновление
    public static final int CODE_ERROR_NOT_FREE_DOCTORS_IN_CLINIC = 19;                 // в клинике нет свободных врачей
    public static final int CODE_ERROR_RESTRICTION_ON_AGE = 20;                         // ограничение на возраст
    public static final int CODE_ERROR_DOCTOR_NOT_FOUND = 17;
    public static final int CODE_ERROR_DOCTOR_NOT_HAVE_FREE_TIME = 18;
    /**
     * Offline request types are a separate scale from the error codes around them, despite the
     * shared CODE_ prefix.
     */
    public static final int CODE_TYPE_OFFLINE_QUESTION = 1;
    public static final int CODE_TYPE_OFFLINE_REVIEW = 2;
    public static final int CODE_ERROR_ALL_DATES_IN_THIS_CLINIC_OCCUPIED = 21;

    /**
     * Session codes start at 100, clear of the 0 to 21 range used by the error codes above.
     */
    public static final int ERROR_SESSION_FAILED = 100;                 //исключение возникло при попытке получить сессию
    public static final int ERROR_SESSION_FAILED_SILENCE = 101;

    // типы приема
    public static final int ID_NO_TIME = 0;     //нет времени
    public static final int ID_CALL = 1;        //только вызов на дом
    public static final int ID_ONLY_PHONE = 4;  //только вызов (телефоном)

    // типы посещения
    public static final int VISIT_NORMAL = 1;
    public static final int VISIT_CALL = 2;     //звонок
    public static final int VISIT_TYPE_ALLOW = 3;
    public static final int VISIT_CONSULT = 4;  //консультация
    public static final int VISIT_DENIED = 5;   //запрет на посещение клиники


}
