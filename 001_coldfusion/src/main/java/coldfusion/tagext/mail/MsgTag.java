/*
 * Turns a mail filter description into one JavaMail SearchTerm and validates filter attribute
 * names and flag values for mail tags built on this class. createFilters reads each criterion from
 * a MailFilterInfo (sender, TO recipient, subject, flag, received-date range, sent-date range) and
 * joins every one that is present through andTerm, so all of them must match. The two static
 * lookup maps are filled once in the static initializer and are only read afterwards by the
 * validators, which throw a tag-specific ApplicationException instead of returning false.
 */
package coldfusion.tagext.mail;

import coldfusion.runtime.ApplicationException;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.net.MailFilterInfo;

import java.util.Date;
import java.util.HashMap;

import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.search.AndTerm;
import javax.mail.search.FlagTerm;
import javax.mail.search.FromStringTerm;
import javax.mail.search.ReceivedDateTerm;
import javax.mail.search.RecipientStringTerm;
import javax.mail.search.SearchTerm;
import javax.mail.search.SentDateTerm;
import javax.mail.search.SubjectTerm;

/**
* Parent class for email tags. Contains generic properties and  methods.
*/
public abstract class MsgTag extends GenericTag
{
    private static final long serialVersionUID = 1L;
    protected static final String KEY_FROMID = "FROM";
    protected static final String KEY_TOID = "TO";
    protected static final String KEY_SUBJECT = "SUBJECT";
    protected static final String KEY_FLAG = "FLAG";
    protected static final String KEY_TIMERECEIVED = "TIMERECEIVED";
    protected static final String KEY_TIMESENT = "TIMESENT";
    
    protected static final String ANSWERED = "ANSWERED";
    protected static final String DELETED = "DELETED";
    protected static final String DRAFT = "DRAFT";
    protected static final String FLAGGED = "FLAGGED";
    protected static final String SEEN = "SEEN";
    protected static final String RECENT = "RECENT";
    protected static final String NEW = "NEW";
    protected static final String OLD = "OLD";

    protected static final String UNANSWERED = "UNANSWERED";
    protected static final String UNDELETED = "UNDELETED";
    protected static final String UNDRAFT = "UNDRAFT";
    protected static final String UNFLAGGED = "UNFLAGGED";
    protected static final String UNSEEN = "UNSEEN";

    protected static final String KEY_FROM = "from";
    protected static final String KEY_TO = "to";
    protected static final String KEY_VALUE = "value";
    protected static final String KEY_NAME = "name";
        
    protected static final String COMMA = ",";
    /**
     * Both maps are used as sets: each key maps to itself, and only containsKey is checked. Keys
     * are upper case, so callers must upper-case the name or value before the lookup.
     */
    protected static HashMap<String, String> validFilterAttributes = new HashMap<String, String>();
    protected static HashMap<String, String> validFlagFilterValus = new HashMap<String, String>();

    /**
     * Carries the rejected filter attribute name and the tag it was given to. It is static, so the
     * static validator below can construct it.
     */
    public static class InvalidFilterAttributeKeyException extends ApplicationException
    {
    	private static final long serialVersionUID = 1L;
    	public String attribName;
        public String tagName;

        public InvalidFilterAttributeKeyException(String attribName, String tagName)
        {
            this.attribName = attribName;
            this.tagName = tagName;
        }
    }

    public static class InvalidFlagFilterValueException extends ApplicationException
    {
        private static final long serialVersionUID = 1L;
    	public String attribValue;
        public String tagName;

        public InvalidFlagFilterValueException(String attribValue, String tagName)
        {
            this.attribValue = attribValue;
            this.tagName = tagName;
        }
    }

    /**
     * This class, InvalidStringValueException and IncorrectUseOfDelimiterException are inner,
     * non-static classes. They can only be created where an enclosing tag instance exists, such as
     * an instance method of a subclass, and never from the static methods here.
     */
    public class EmptyAttributeValueException extends ApplicationException
    {
        private static final long serialVersionUID = 1L;
    	public String attribName;

        public EmptyAttributeValueException(String attribName)
        {
            this.attribName = attribName;
        }
    }

    public static class InvalidAttributeValueException extends ApplicationException
    {
        private static final long serialVersionUID = 1L;
    	public String attribName;

        public InvalidAttributeValueException(String attribName)
        {
            this.attribName = attribName;
        }
    }

    public class InvalidStringValueException extends ApplicationException
    {
        private static final long serialVersionUID = 1L;
    	public String attribName;

        public InvalidStringValueException(String name)
        {
            attribName = name;
        }
    }

    public class IncorrectUseOfDelimiterException extends ApplicationException
    {
        private static final long serialVersionUID = 1L;
    	public String tagName;

        public IncorrectUseOfDelimiterException(String tagName)
        {
            this.tagName = tagName;
        }
    }


    public static class InvalidFilterAttribComboException extends ApplicationException
    {
        private static final long serialVersionUID = 1L;
        public String tagName;
        public String validCombination;

        public InvalidFilterAttribComboException(String tagName, String validCombo)
        {
            this.tagName = tagName;
            this.validCombination = validCombo;
        }
    }

    /**
     * Registers the six filter attribute names and the thirteen flag values accepted by the
     * validators. The flag values are the eight positive states plus five UN-prefixed negations.
     */
    static
    {
        validFilterAttributes.put(KEY_FROMID, KEY_FROMID);
        validFilterAttributes.put(KEY_TOID, KEY_TOID);
        validFilterAttributes.put(KEY_SUBJECT, KEY_SUBJECT);
        validFilterAttributes.put(KEY_TIMERECEIVED, KEY_TIMERECEIVED);
        validFilterAttributes.put(KEY_TIMESENT, KEY_TIMESENT);
        validFilterAttributes.put(KEY_FLAG, KEY_FLAG);
        
        validFlagFilterValus.put(ANSWERED, ANSWERED);
        validFlagFilterValus.put(DELETED, DELETED);
        validFlagFilterValus.put(DRAFT, DRAFT);
        validFlagFilterValus.put(FLAGGED, FLAGGED);
        validFlagFilterValus.put(SEEN, SEEN);
        validFlagFilterValus.put(RECENT, RECENT);
        validFlagFilterValus.put(NEW, NEW);
        validFlagFilterValus.put(OLD, OLD);
        
        validFlagFilterValus.put(UNANSWERED, UNANSWERED);
        validFlagFilterValus.put(UNDELETED, UNDELETED);
        validFlagFilterValus.put(UNDRAFT, UNDRAFT);
        validFlagFilterValus.put(UNFLAGGED, UNFLAGGED);
        validFlagFilterValus.put(UNSEEN, UNSEEN);

    }

    /**
     * Returns null when the filter sets no criterion. Otherwise each present criterion is appended
     * in a fixed order (from, to, subject, flag, received, sent). With from, subject and flag set,
     * the result is AndTerm(AndTerm(from, subject), flag). An unknown flag value throws
     * InvalidFlagFilterValueException before any flag term is built.
     */
    protected static SearchTerm createFilters(MailFilterInfo filter, String tagName)
    {
        SearchTerm searchTerm = null;
        String value;
        
        if( null != (value = filter.getFromId()) ){
            FromStringTerm fromTerm = new FromStringTerm(value);
            searchTerm = andTerm(searchTerm, fromTerm);
        }
        if( null != (value = filter.getToId()) ){
            RecipientStringTerm toTerm = new RecipientStringTerm(Message.RecipientType.TO, value);
            searchTerm = andTerm(searchTerm, toTerm);
        }
        if( null != (value = filter.getSubject()) ){
            SubjectTerm subjectTerm = new SubjectTerm(value);
            searchTerm = andTerm(searchTerm, subjectTerm);
        }
       
        // Validation and matching both ignore case, because the value is checked and then
        // upper-cased. Every value that passes validation has a branch below, so exactly one of
        // flagTerm or newFlagTerm ends up set.
        if( null != (value = filter.getFlag()) ){
            isValidFlagValue(value, tagName);
            value = value.toUpperCase();
            FlagTerm flagTerm = null;
            SearchTerm newFlagTerm = null;
            if(value.equals(ANSWERED)){
                flagTerm =new FlagTerm(new Flags(Flags.Flag.ANSWERED), true);
            }else if(value.equals(DELETED)){
                flagTerm =new FlagTerm(new Flags(Flags.Flag.DELETED), true);
            } else if(value.equals(DRAFT)){
                flagTerm =new FlagTerm(new Flags(Flags.Flag.DRAFT), true);
            }else if(value.equals(FLAGGED)){
                flagTerm =new FlagTerm(new Flags(Flags.Flag.FLAGGED), true);
            }else if(value.equals(SEEN)){
                flagTerm =new FlagTerm(new Flags(Flags.Flag.SEEN), true);
            }else if(value.equals(RECENT)){
                flagTerm =new FlagTerm(new Flags(Flags.Flag.RECENT), true);
            }else if(value.equals(NEW)){
                // NEW is the only value that needs two flag conditions: RECENT must be set and
                // SEEN must be clear. That is why it produces a combined term instead of a single
                // FlagTerm.
                FlagTerm flagTermRecent =new FlagTerm(new Flags(Flags.Flag.RECENT), true);
                FlagTerm flagTermNotSeen =new FlagTerm(new Flags(Flags.Flag.SEEN), false);
                newFlagTerm = andTerm(flagTermRecent, flagTermNotSeen);
            }else if(value.equals(OLD)){
                // OLD is only the absence of RECENT, and it ignores SEEN.
                flagTerm =new FlagTerm(new Flags(Flags.Flag.RECENT), false);            
            }
            else if(value.equals(UNANSWERED)){
                flagTerm =new FlagTerm(new Flags(Flags.Flag.ANSWERED), false);
            }else if(value.equals(UNDELETED)){
                flagTerm =new FlagTerm(new Flags(Flags.Flag.DELETED), false);
            } else if(value.equals(UNDRAFT)){
                flagTerm =new FlagTerm(new Flags(Flags.Flag.DRAFT), false);
            }else if(value.equals(UNFLAGGED)){
                flagTerm =new FlagTerm(new Flags(Flags.Flag.FLAGGED), false);
            }else if(value.equals(UNSEEN)){
                flagTerm =new FlagTerm(new Flags(Flags.Flag.SEEN), false);
            }           
            
            // newFlagTerm is checked first because the NEW branch leaves flagTerm null and fills
            // only newFlagTerm.
            if(newFlagTerm != null){
                searchTerm = andTerm(searchTerm, newFlagTerm);
            }else if(flagTerm != null){
                searchTerm = andTerm(searchTerm, flagTerm);
            }
        }        
        
        // With a start time F, the range is received >= F and received < end. The end is the given
        // upper bound, or the current time when none is given. The lower bound is inclusive and
        // the upper bound exclusive.
        Date tmpDate = filter.getFromTimeReceived();
        if(null != tmpDate){
            ReceivedDateTerm fromReceivedDateTerm = new ReceivedDateTerm(ReceivedDateTerm.GE, tmpDate);
            tmpDate = filter.getToTimeReceived();
            ReceivedDateTerm toReceivedDateTerm = null;
            if(null != tmpDate){
                toReceivedDateTerm = new ReceivedDateTerm(ReceivedDateTerm.LT, tmpDate);
            }else{
                
                // "Now" is read when the term is built, so a message received after this call
                // falls outside a from-only range.
                toReceivedDateTerm = new ReceivedDateTerm(ReceivedDateTerm.LT, new Date(System.currentTimeMillis()));
            }
            SearchTerm dateTerm = new AndTerm(fromReceivedDateTerm, toReceivedDateTerm);
            searchTerm = andTerm(searchTerm, dateTerm);
        }else if(null != (tmpDate = filter.getToTimeReceived())){
            searchTerm = andTerm(searchTerm, new ReceivedDateTerm(ReceivedDateTerm.LT, tmpDate));
        }

        
        // Sent-date handling mirrors the received-date block: GE the start, LT the end or the
        // current time, or LT alone when only the end is given.
        tmpDate = filter.getFromTimeSent();
        if(null != (tmpDate)){
            SentDateTerm fromSentDateTerm = new SentDateTerm(SentDateTerm.GE, tmpDate);
            tmpDate = filter.getToTimeSent();
            SentDateTerm toSentDateTerm = null;
            if(null != tmpDate){
                toSentDateTerm = new SentDateTerm(SentDateTerm.LT, tmpDate);    
            }else{
                toSentDateTerm = new SentDateTerm(SentDateTerm.LT, new Date(System.currentTimeMillis()));      
            }
            SearchTerm dateTerm = new AndTerm(fromSentDateTerm, toSentDateTerm); 
            searchTerm = andTerm(searchTerm, dateTerm);
        }else if(null != (tmpDate = filter.getToTimeSent())){
            searchTerm = andTerm(searchTerm, new SentDateTerm(SentDateTerm.LT, tmpDate));
        }
     
        return searchTerm;      
    }
    
    /**
     * Null-tolerant AND used as an accumulator. A null first argument returns the second term
     * unchanged, so the first criterion is not wrapped in an AndTerm. The second argument is never
     * null at any call site here.
     */
    private static SearchTerm andTerm(SearchTerm searchTerm, SearchTerm searchTerm2 )
    {
        if(searchTerm != null){
            searchTerm = new AndTerm(searchTerm, searchTerm2);
        }else{
            searchTerm = searchTerm2;
        }
        return searchTerm;
    }
    
    
    /**
     * Never returns false. An unknown name throws InvalidFilterAttributeKeyException, so a
     * caller's if-test on the result is always taken when the call returns. The name is
     * upper-cased here, so any case is accepted.
     */
    protected static boolean isValidAttributeName(String attribName, String tagName)
    {
    	if(!validFilterAttributes.containsKey(attribName.toUpperCase())){
    		throw new InvalidFilterAttributeKeyException(attribName, tagName);
    	}
    	return true;
    }
    
    /**
     * Like isValidAttributeName, it returns true or throws InvalidFlagFilterValueException. The
     * original, un-upper-cased value is what gets reported in the exception.
     */
    protected static boolean isValidFlagValue(String attribValue, String tagName)
    {
    	if(!validFlagFilterValus.containsKey(attribValue.toUpperCase())){
    		throw new InvalidFlagFilterValueException(attribValue, tagName);
    	}
    	return true;    	
    }
    
}
