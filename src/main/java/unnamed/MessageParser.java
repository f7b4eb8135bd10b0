/*
 * Turns batched text responses from a messaging server into Vectors whose first element is an
 * Integer result code, and stores them in a RequestState. decodeBatch splits the request tag list
 * and the response body, pairs each response with its request tag and payload, and calls
 * parseResponse. parseResponse handles upload, download, http and XML requests itself. Otherwise
 * it reads the two-letter type at characters 4 and 5, tokenizes the rest into MessageElement trees
 * with parseFields and parseParamValue, and dispatches to one builder per type. Each builder reads
 * elements by tag, merges in the request payload and returns a layout specific to that type.
 */
package unnamed;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds no per-instance state; everything it shares lives in the static separator characters and
 * tag arrays, so one instance can decode any number of batches.
 */
final public class MessageParser
{
    /**
     * fieldSeparator (character code 2) is searched for in parseBlockList to cut the alias out of
     * a decoded name when no explicit alias is given. valueSeparator (character code 4) is written
     * by parseGroupProfile after the room name and after the access flag in the Message text.
     */
    private static char fieldSeparator = 2, valueSeparator = 4;
    /**
     * parseVCardResponse searches for these in order, each search starting where the previous tag
     * was found. So a presence value is only read when an alias tag, then the qualifier, then the
     * value tag appear in that order. Only the length of the last tag is skipped to reach the
     * value.
     */
    private final static String openTags[] = { "<Alias>", "<Qualifier>T</Qualifier>", "<PresenceValue>" };
    /**
     * Only the first entry is read, as the end marker of the presence value; the search for it
     * starts at the opening value tag.
     */
    private final static String closeTags[] = { "</PresenceValue>", "</Alias>" };

    public MessageParser()
    {
    }

    /*
     * Splits a response into tagged elements, starting at the given position.
     * Parsing stops at the first element that can not be read.
     */
    private Vector parseFields( String str, int pos )
    {
        // Each field is a two-character tag followed either by a space (no value) or by '=' and a
        // value in one of the forms parseParamValue understands. Example: for "ST=200 KA=30" the
        // first pass reads tag "ST", sees '=', gets "200" and a position on the space, and skips
        // it. The second pass reads "KA" and "30" and stops at the end of the string.
        Vector Parms = new Vector( 5 );
        int i = pos;

        int len = str.length();

        while( i < len )
        {
            MessageElement me = new MessageElement();

            try
            {
                // substring throws once fewer than two characters remain. The catch below then
                // returns the fields gathered so far, and the half-read element is dropped.
                me.setTag( str.substring( i, i + 2 ) );

                i += 2;

                // A tag that ends the string still becomes an element: parseParamValue sees the
                // position at the end and sets an empty value.
                if( i == str.length() ) // tag without value at the end of the string
                    i = parseParamValue( me, str, i, false );
                else
                {
                    char c = str.charAt( i ); // look ahead

                    if( c == ' ' ) // no value
                    {
                        i++;
                        me.setValue( "" );
                    }
                    else
                    if( c == '=' )
                    {
                        i++;
                        i = parseParamValue( me, str, i, false );
                        // parseParamValue returns the index of the terminator for bare values, and
                        // the index after a closing quote or parenthesis otherwise. This increment
                        // skips that one following character, normally the space before the next
                        // tag.
                        i++;
                    }
                    else
                    {
                        // The exception is only printed, never thrown. The position is not
                        // advanced, so the element is kept without a value and the next tag is
                        // read starting at the unexpected character.
                        Exception e = new Exception( "*** Parse error at " + i + " in " + str );

                        e.printStackTrace();
                    }
                } // if
            }
            catch( Exception e )
            {
                // Any exception, not just a short tail, ends parsing here. The caller gets a
                // partial list and cannot tell it apart from a complete one.
                return Parms;
            }

            Parms.addElement( me );
        } // while

        return Parms;
    }

    /*
     * Parse one value of a parameter
     */
    private int parseParamValue( MessageElement me, String str, int pos, boolean nested )
    {
        // Returns the position just after the consumed value and fills me in one of three ways: a
        // quoted string, a parenthesized list whose items become children (parsed recursively with
        // nested set), or a bare token. Inside a list (nested) a bare token ends at ',' or ')'; at
        // top level it ends at a space. Any exception is logged, and the position reached so far
        // is returned.
        try
        {
            int len = str.length();

            // At or past the end nothing is consumed; the value is empty and the same position
            // comes back.
            if( pos >= len )
            {
                me.setValue( "" );

                return pos;
            }

            int hit;
            char c = str.charAt( pos );

            switch( c ) // get value
            {
                // Quoted value: a doubled quote stands for one literal quote. Trace for the text
                // "a""b" (with its outer quotes) starting after the opening quote: the first quote
                // found is followed by another, so "a" plus one quote is appended and the search
                // resumes after the pair. The next quote is the closing one, so "b" is appended.
                // The value is a"b, and the returned position is just past the closing quote.
                case '"':
                    hit = 1;
                    pos++;
                    me.setValue( "" );

                    while( hit != 0 ) // collect quoted string ; search for closing quote
                    {
                        int q = str.indexOf( '\"', pos );

                        // The q < len - 1 check keeps charAt from reading past the end when the
                        // closing quote is the last character.
                        if( q < len - 1 && str.charAt( q + 1 ) == '\"' )
                            q++; // escaped quote
                        else
                            hit = 0;

                        me.appendValue( str.substring( pos, q ) );
                        pos = q + 1;
                    }

                    return pos;

                // List value: items are parsed one by one and added as children, with one ','
                // skipped between them. Trace for "(200,OK)": "200" ends at the comma and becomes
                // child one; the comma is skipped; "OK" ends at ')' and becomes child two. The
                // loop stops on ')' and the position after it is returned.
                case '(':
                    pos++;

                    while( pos < str.length() && str.charAt( pos ) != ')' )
                    {
                        MessageElement me2 = new MessageElement();
                        pos = parseParamValue( me2, str, pos, true );

                        // When the string ends inside the list, the child just read is not added,
                        // and the end position is returned as it is.
                        if( pos >= len )
                            return pos;

                        me.addChild( me2 );

                        try // separator skip
                        {
                            if( str.charAt( pos ) == ',' )
                                pos++;
                        }
                        catch( Throwable t )
                        {
                            return pos;
                        }
                    } // while

                    // Steps over the closing ')', so the caller's own skip lands on the character
                    // after it.
                    pos++;

                    return pos;
            } // switch

            // A bare token runs to the end of the string unless a terminator is found below.
            hit = len; // basic case (simple string parm)

            // In a list the nearer of ',' and ')' ends the item, so "(a,b)" gives "a" and then "b"
            // rather than "a,b)".
            if( nested )
            {
                int q = str.indexOf( ',', pos );
                int p = str.indexOf( ')', pos );

                if( q != -1 )
                    hit = q;

                if( p != -1 && p < hit )
                    hit = p;
            }
            else
            {
                // At top level only a space ends the value, so a bare value may itself contain ','
                // or ')'.
                int b = str.indexOf( ' ', pos );

                if( b != -1 )
                    hit = b;
            }

            me.setValue( str.substring( pos, hit ) );

            // This is the index of the terminator itself, not past it; parseFields and the list
            // loop each skip it on their side.
            return hit;
        }
        catch( Exception e )
        {
            Logger.log( "Parser.parseParamValue[" + pos + "," + str.length() + "] " + e, 4 );

            return pos;
        }
    }

    /**
     * Reads the numeric message id that sits between index 6 and the first space, as in "WV12DI0
     * ST=..." which gives 0. It throws if there is no space or the text is not an integer, and
     * decodeBatch relies on that layout for both tags and responses.
     */
    private static int parseMessageId( String m )
    {
        String sid = m.substring( 6, m.indexOf( " " ) );

        return Integer.parseInt( sid );
    }

    /*
     * Splits the request tags and the batched response of a message,
     * parses every single response and stores the results in the message.
     */
    public final void decodeBatch( RequestState m )
    {
        // getNames holds one tag per request, joined by " & ", and getCount says how many to
        // expect. The body holds the responses joined by " & WV" followed by the protocol version.
        String tagsa = m.getNames();
        String rsp = m.getBody();
        int tlen = m.getCount();

        // Splits the names into exactly tlen tags, the last taking the rest of the string. At
        // least tlen - 1 separators must be present, or indexOf returns -1 and substring throws.
        String msgTag[] = new String[tlen];

        int pos = 0;

        for( int j = 0; j < tlen; j++ )
        {
            if( j == tlen - 1 )
            {
                msgTag[j] = tagsa.substring( pos );

                break;
            }

            int eq = tagsa.indexOf( " & ", pos );

            // The tag ends at the separator; pos = eq + 3 then skips the three separator characters.
            msgTag[j] = tagsa.substring( pos, eq );
            pos = eq + 3;
        }

        int bloblen;

        // A null body yields zero responses, so no result slots are written and only the payload,
        // timestamp and partial flag are updated.
        if( rsp == null )
        {
            bloblen = 0;
        }
        else
        {
            bloblen = 0;
            int ib = 0;

            // Counts the separators and adds one for the piece before the first. Two separators
            // give three responses. Each search starts one character after the previous hit (from
            // index 1 on the first pass), so a separator at index 0 is not counted. An empty body
            // still counts as one empty response.
            do
            {
                ib = rsp.indexOf( " & WV" + Constants.PROTOCOL_VERSION, ib + 1 );
                bloblen++;
            }
            while( ib != -1 );
        }

        String response[] = new String[bloblen];

        pos = 0;

        for( int k = 0; k < bloblen; k++ )
        {
            if( k == bloblen - 1 )
            {
                response[k] = rsp.substring( pos );

                break;
            }

            int eq = rsp.indexOf( " & WV" + Constants.PROTOCOL_VERSION, pos );

            response[k] = rsp.substring( pos, eq );
            // Skipping only the three characters of " & " keeps "WV" and the version at the start
            // of the next piece, which parseResponse and parseMessageId read by fixed positions.
            pos = eq + 3;
        }

        int accountId = m.getAccountId();
        // With equal counts, responses pair with tags by index. Otherwise they are matched by
        // message id. A response whose id differs from the next unmatched tag is treated as
        // unsolicited, parsed with an empty prefix and no payload, and it does not consume a tag.
        // Example: tag ids [3] and response ids [7, 3]: 7 is unsolicited and goes to slot 0; 3
        // matches and goes to slot 1 using the payload from tag slot 0.
        int diff = response.length - tlen;

        int j = 0, k = 0;

        for( int i = 0; i < response.length; i++ )
        {
            Vector v;

            if( diff == 0 )
            {
                // The result slot holds the request payload before parsing and is then overwritten
                // with the parsed Vector, so getResult must be read before setResult.
                Object payload = m.getResult( i );
                v = parseResponse( msgTag[i], response[i], payload, accountId );
                m.setResult( v, i );
                m.setTxPayload( null, i ); // clear Tx payload
            }
            else
            if( j >= msgTag.length || parseMessageId( msgTag[j] ) != parseMessageId( response[k] ) )
            {
                // Marks the state as containing at least one response that did not match a
                // request.
                m.setPosition( -1 );

                v = parseResponse( "", response[k], null, accountId );
                m.setResult( v, k );

                k++;
            }
            else
            {
                Object payload = m.getResult( j );
                v = parseResponse( msgTag[j], response[k], payload, accountId );
                // The result goes to the response index k while the payload and Tx slot use the
                // tag index j; the two differ once an unsolicited response has been seen.
                m.setResult( v, k );
                m.setTxPayload( null, j ); // clear Tx payload

                j++;
                k++;
            }
        }

        // Runs after every response is parsed, so the batch payload is cleared and the timestamp
        // set even when some parses returned null.
        m.setPayload( null );
        m.setTimestamp( System.currentTimeMillis() );

        // Partial means more responses arrived than tags were sent, which is the case where
        // unsolicited responses were mixed in.
        if( msgTag.length < response.length )
            m.setPartial( true );
        else
            m.setPartial( false );
    }

    /*
     * This function processes message and breaks up predefined vector Parms[]
     */
    private Vector parseResponse( String prefix, String response, Object payload, int id )
    {
        // Returns the code-first Vector for one response, or null for a null response, a short
        // non-empty response, an empty reply to a "PO" request, or a type with no builder. The
        // request prefix decides the upload, download, http and XML cases before the response type
        // is even looked at.
        if( response == null )
            return null;

        Vector Parms = null;

        /*  ... Upload result */
        if( ( prefix != null ) && prefix.equals( "upload" ) )
        {

            // Upload result: code 51, then 37 when the response text is "200" or "201" and 8 for
            // anything else, then the raw text. Any payload array entries follow in order.
            Vector p = new Vector();

            p.addElement( new Integer( 51 ) );

            if( response.equals( "201" ) || response.equals( "200" ) )
            {
                p.addElement( new Integer( 37 ) );
            }
            else
            {
                p.addElement( new Integer( 8 ) );
            }

            p.addElement( response );

            if( payload != null )
            {
                for( int i = 0; i < ( (Object[]) payload ).length; i++ )
                {
                    p.addElement( ( (Object[]) payload )[i] );
                }
            }

            return p;
        }

        /*  ... Download result */
        if( ( prefix != null ) && prefix.equals( "download" ) )
        {

            // Download result: code 51 is replaced by 52, and the status is always 37 because the
            // response text is never checked. Payload entries follow as for uploads.
            Vector p = new Vector();

            p.addElement( new Integer( 52 ) );

            p.addElement( new Integer( 37 ) );

            if( payload != null )
            {
                for( int i = 0; i < ( (Object[]) payload ).length; i++ )
                {
                    p.addElement( ( (Object[]) payload )[i] );
                }
            }

            return p;
        }


        // Responses shorter than 7 characters cannot hold a type and an id. A non-empty one is
        // dropped. An empty one is turned into a synthetic disconnect unless the request type is
        // "PO".
        if( response.length() < 7 )
        {
            if( response.length() != 0 )
                return null;

            if( prefix != null && prefix.length() != 0 )
            {
                String tag = prefix.substring( 4, 6 );

                if( tag.equals( "PO" ) )
                    return null;

                String statusText = ResourceStrings.get( id, ResourceStrings.statusTextId );

                // The synthetic text uses the same field syntax as a real response: ST carries
                // status 601 with the localized status text as its second item. Dispatch therefore
                // reaches parseDisconnect, which returns that text.
                response = "WV12DI0 ST=(601,\"" + statusText + "\") EB=(http://www.im-gateway.example,(ER,5031))";
            }
        }

        // For http requests the payload must be an Integer error code. The result is code 35 and
        // that code, then either the localized message text (when the response looks like a
        // disconnect, including the synthetic one above) or the raw response.
        if( prefix.startsWith( "http" ) )
        {
            Vector p = new Vector();

            p.addElement( new Integer( 35 ) );

            Integer errorCode = (Integer) payload;

            p.addElement( errorCode );

            if( response.indexOf( "WV12DI" ) != -1 )
                p.addElement( ResourceStrings.get( id, ResourceStrings.messageTextId ) );
            else
                p.addElement( response );

            return p;
        }

        /* ... Responses to XML requests are parsed separately */

        if( prefix.indexOf( Settings.getInstance().getString( "XMLRequestIdent", "WV-CSP-Message" ) ) != -1 )
            return parseVCardResponse( prefix, response, payload );

        // Characters 4 and 5 of the response select the builder. Fields start after the first
        // space at or after index 6. For "WV12ST5 ST=200" the type is "ST", the space is at 7 and
        // parsing starts at 8.
        String prf = response.substring( 4, 6 );
        int i = response.indexOf( ' ', ( 5 + 1 ) ) + 1;

        // The limit is kilobytes shifted left by 10, that is, times 1024 characters. The start
        // index was computed before the cut, so only the tail of an oversized response is lost.
        if( response.length() > ( Constants.MAX_RESPONSE_KB << 10 ) )
        {
            Logger.log( "response was cut [" + response.length() + "] !!!", 4 );
            response = response.substring( 0, Constants.MAX_RESPONSE_KB << 10 );
        }

        Vector fields = parseFields( response, i );

        Logger.log( "Parser parse message:" + prf, 4 );

        // Builders receive the tokenized fields and, where they need it, the request payload or
        // the account id. A type matched by none of the branches leaves Parms null.
        if( prf.equals( "RL" ) )
            Parms = parseLoginResponse( fields, payload );
        else
        if( prf.equals( "AK" ) )
            Parms = parseKeepAlive( fields, payload );
        else
        if( prf.equals( "ST" ) )
            Parms = buildActionResult( prefix, fields, payload );
        else
        if( prf.equals( "DI" ) )
            Parms = parseDisconnect( fields, payload );
        else
        if( prf.equals( "MS" ) )
            Parms = parseMessageReply( fields, payload );
        else
        if( prf.equals( "LG" ) )
            Parms = parseContactList( fields );
        else
        if( prf.equals( "NM" ) )
            Parms = parseIncomingMessage( fields, id );
        else
        if( prf.equals( "PG" ) )
            Parms = parsePresenceList( fields, payload );
        else
        if( prf.equals( "QS" ) )
        {
            // A "QS" response carries nothing the caller uses, so it is answered with an empty
            // Vector rather than null.
            Parms = new Vector();
        }
        else
        if( prf.equals( "PN" ) )
            Parms = parsePersonList( fields, id );
        else
        if( prf.equals( "IU" ) )
            Parms = parseIdentityInfo( fields );
        else
        if( prf.equals( "RI" ) )
            Parms = parseContactInfo( fields );
        else
        if( prf.equals( "ML" ) )
            Parms = parseGroupResult( fields, payload, id );
        else
        if( prf.equals( "WG" ) )
            Parms = parseAlertList( fields );
        else
        if( prf.equals( "BG" ) )
            Parms = parseBlockList( fields );
        else
        if( prf.equals( "GJ" ) )
            Parms = parseJoinResponse( fields, payload );
        else
        if( prf.equals( "UL" ) )
            Parms = parseGroupInfo( fields, payload );
        else
        if( prf.equals( "GG" ) )
            Parms = parseLookupResult( fields );
        else
        if( prf.equals( "PR" ) )
            Parms = parseUserLookup( fields );
        else
        if( prf.equals( "RG" ) )
            Parms = parseGroupProfile( fields, payload );
        else
        if( prf.equals( "RS" ) )
            Parms = parseSessionStatus( fields, payload );
        else
        if( prf.equals( "MX" ) )
        {
            // "MX" responses are built by the incoming-message parser, so they carry code 12 and
            // the same layout as "NM".
            Vector alertV = parseIncomingMessage( fields, id );

            if( alertV.elementAt( 1 ) instanceof Vector )
            {
                Vector alertPrms = (Vector) alertV.elementAt( 1 );

                if( alertPrms.elementAt( 1 ) instanceof Message )
                {
                    alertPrms.setElementAt( alertPrms.elementAt( 1 ), 1 );
                    alertV.setElementAt( alertPrms, 1 );
                }
            }

            Parms = alertV;
        }
        else
        if( prf.equals( "AG" ) )
            Parms = parseDataArray( fields );
        else
        if( prf.equals( "PC" ) )
            Parms = parseAttributesResponse( fields, payload );
        else
        if( prf.equals( "SY" ) )
            Parms = parseSearchResults( fields );
        else
        if( prf.equals( "RS" ) )
            Parms = parseSessionDetails( fields, payload );
        else
        if( prf.equals( "ZG" ) )
            Parms = parseProfileInfo( fields, payload );

        return Parms;
    }

    /**
     * Result: code 59, the alias taken from a String payload, and a Hashtable mapping each decoded
     * profile key to a String array. It is only filled when the status is "200"; otherwise the
     * Vector is empty. ST may be a plain value or a list whose first item is the code.
     */
    private static Vector parseProfileInfo( Vector Parms, Object payload )
    {
        Vector result = new Vector();

        String status = "";

        String alias = null;

        if( payload != null )
            alias = (String) payload;

        Hashtable table = new Hashtable();

        Enumeration e = Parms.elements();

        // assign values
        while( e.hasMoreElements() )
        {
            MessageElement me = (MessageElement)e.nextElement();

            if( me.getTag().equals( "ST" ) )
            {
                if( me.hasChildren() )
                {
                    Vector vSt = me.getChildren();

                    if( vSt != null && !vSt.isEmpty() && vSt.size() > 0 )
                    {
                        status = ((MessageElement)vSt.elementAt( 0 )).getValue();
                    }
                }
                else
                    status = me.getValue();
            }

            if( me.getTag().equals( "UP" ) )
            {
                Vector vUp = me.getChildren();

                if( vUp != null )
                {
                    // Each UP item is itself a list: the first item is the key and the second, if
                    // present, the values. Items with only a key are skipped, and a repeated key
                    // keeps the last values.
                    for( Enumeration e2 = vUp.elements(); e2.hasMoreElements(); )
                    {
                        MessageElement meUp = (MessageElement) e2.nextElement();

                        if( meUp.hasChildren() )
                        {
                            Vector vTag = meUp.getChildren();

                            MessageElement t = (MessageElement)vTag.elementAt( 0 );

                            String key = Listener.decode( t.getValue() );

                            if( vTag.size() > 1 )
                            {
                                String value[] = ((MessageElement)vTag.elementAt( 1 )).getStringArray();

                                table.put( key, value );
                            }
                        }
                    }
                }
            }
        }

        if( "200".equals( status ) )
        {
            // assign values to vector
            result.addElement( new Integer( 59 ) );
            result.addElement( alias );
            result.addElement( table );
        }

        return result;
    }

    private static Vector parseSessionDetails( Vector Parms, Object payload )
    {
        // Result: code 25, the operation Integer from payload[0], then SR, SX, CF, SF and SD as
        // read from the fields. Numbers default to -1, the flag to false and the others to null
        // when their tag is absent. Operation 2 additionally appends payload[1] and payload[2].
        // The payload must be an Object array whose first entry is an Integer.
        Vector result = new Vector();

        Enumeration e = Parms.elements();

        String SD = null;
        int SF = -1;
        boolean CF = false;
        int SX = -1;
        String[] SR = null;

        // assign values
        while( e.hasMoreElements() )
        {
            MessageElement me = (MessageElement)e.nextElement();

            if( me.getTag().equals( "SD" ) )
                SD = me.getValue();
            else
            if( me.getTag().equals( "SF" ) )
                SF = me.getInt();
            else
            if( me.getTag().equals( "CF" ) )
                CF = me.getBoolean();
            else
            if( me.getTag().equals( "SX" ) )
                SX = me.getInt();
            else
            if( me.getTag().equals( "SR" ) )
                SR = me.getStringArray();
        }

        // assign values to vector
        result.addElement( new Integer( 25 ) );
        result.addElement( (Integer) ( (Object[]) payload )[0] ); // element #1
        result.addElement( SR );
        result.addElement( new Integer( SX ) );
        result.addElement( new Boolean( CF ) );
        result.addElement( new Integer( SF ) );
        result.addElement( SD );

        Integer op = (Integer) ( (Object[]) payload )[0];
        if( op.intValue() == 2 )
        {
            result.addElement( ( (Object[]) payload )[1] );
            result.addElement( ( (Object[]) payload )[2] );
        }

        return result;
    }

    private static Vector parseLoginResponse( Vector Parms, Object payload )
    {
        Logger.log( "TransManager LoginResponse", 4 );

        // Result: code 0, the session id from SI (empty if absent), and two names. They start from
        // payload entries 0 and 1 when a payload is given and are empty otherwise.
        Vector result = new Vector();

        String sessid = "", lname = "", fname = "";

        if( payload != null )
        {
            lname = (String) ( (Object[]) payload )[0];
            fname = (String) ( (Object[]) payload )[1];
        }

        Enumeration e = Parms.elements();

        // assign values
        while( e.hasMoreElements() )
        {
            MessageElement me = (MessageElement)e.nextElement();

            Vector vt;

            if( me.getTag().equals( "SI" ) )
                sessid = me.getValue();
            else
            if( me.getTag().equals( "EB" ) )
            {
                // The name can be overridden from deep inside EB: the second item of the first
                // child of the second child of the first child. Each level must have children for
                // the override to apply.
                if( me.hasChildren() && ( vt = me.getChildren() ) != null && !vt.isEmpty() )
                {
                    Vector v1 = ( (MessageElement) vt.elementAt( 0 ) ).getChildren();

                    if( v1 != null && !v1.isEmpty() )
                    {
                        Vector v2 = ( (MessageElement) v1.elementAt( 1 ) ).getChildren();

                        if( v2 != null && !v2.isEmpty() )
                        {
                            Vector v3 = ( (MessageElement) v2.elementAt( 0 ) ).getChildren();

                            if( v3 != null && !v3.isEmpty() )
                                lname = ( (MessageElement) v3.elementAt( 1 ) ).getValue();
                        }
                    }
                }
            }
        }

        Logger.log( "session Id is " + sessid, 4 );

        // assign values to vector
        result.addElement( new Integer( 0 ) );
        result.addElement( sessid );
        result.addElement( lname );
        result.addElement( fname );

        return result;
    }

    private static Vector parseKeepAlive( Vector Parms, Object payload )
    {
        // Result: code 1 and the KA value (null when absent). A third element, the file name, is
        // only added when the payload is a String array with a non-null second entry.
        Vector result = new Vector();

        Enumeration e = Parms.elements();

        String KA = null, fileName = null;

        // assign values
        while( e.hasMoreElements() )
        {
            MessageElement me = (MessageElement)e.nextElement();

            if( me.getTag().equals( "KA" ) )
                KA = me.getValue();
        }

        if( payload != null )
        {
            String[] files = (String[]) payload;

            if( files[1] != null )
                fileName = files[1];
        }

        // create Object vector
        result.addElement( new Integer( 1 ) );
        result.addElement( KA );

        if( fileName != null )
            result.addElement( fileName );

        return result;
    }

    /*
     * This function breaks actionResponse (ST) messages
     */
    private Vector buildActionResult( String prefix, Vector Parms, Object payload )
    {
        // prf comes from the request prefix, not the response, because an ST status means
        // different things for different requests. The ST code and the EB error together decide
        // success, and the payload supplies what the caller needs back.
        Vector result = new Vector();

        Enumeration e = Parms.elements();
        String respCode = "", respText = "";
        String error = "";
        String prf = prefix.substring( 4, 6 );
        String respParam = "", url = "";

        // assign values
        while( e.hasMoreElements() )
        {
            MessageElement me = (MessageElement)e.nextElement();

            Vector vt;

            if( me.getTag().equals( "ST" ) )
            {
                if( me.hasChildren() )
                {
                    if( ( vt = me.getChildren() ) != null && !vt.isEmpty() )
                    {
                        // respText keeps the ST code even after respCode is replaced by the EB
                        // error below. This is how the "5031" with "503" case for LR is
                        // recognized.
                        respText = respCode = ((MessageElement)vt.elementAt( 0 )).getValue();
                        respParam = ((MessageElement)vt.elementAt( 1 )).getValue();
                    }
                }
                else
                    respText = respCode = me.getValue();
            }
            else
            if( me.getTag().equals( "EB" ) )
            {
                if( me.hasChildren() && ( vt = me.getChildren() ) != null && !vt.isEmpty() )
                {
                    // The error code is the second item of EB's second child, as in (x,(ER,5031)).
                    // An optional third child supplies the URL in its second item.
                    String s = ( (MessageElement) ( (MessageElement) vt.elementAt( 1 ) ).getChildren().elementAt( 1 ) ).getValue();

                    if( s != null )
                        error = s;

                    if( vt.size() > 2 )
                    {
                        Vector v1 = ( (MessageElement) vt.elementAt( 2 ) ).getChildren();

                        if( v1.size() >= 2 )
                            url = ( (MessageElement) v1.elementAt( 1 ) ).getValue();
                    }
                }
            }
        }

        // A non-empty EB error replaces the ST code, so a response with ST 200 but an EB error
        // takes the failure path.
        if( error != null && error.length() > 0 )
            respCode = error;


        if( respCode.equals( "200" ) )
        {
            if( prf.equals( "UP" ) )
            {
                result.addElement( new Integer( 2 ) );
                result.addElement( payload ); // new status
            }
            else
            if( prf.equals( "CL" ) )
            {
                // The payload holds exit message, exit flag and group in that order, but the
                // result lists message, group and then flag.
                Vector vt = (Vector) payload;
                String exitmessage = (String) vt.elementAt( 0 );
                boolean exit = ( (Boolean) vt.elementAt( 1 ) ).booleanValue();
                String group = (String) vt.elementAt( 2 );

                result.addElement( new Integer( 3 ) );
                result.addElement( exitmessage );
                result.addElement( group );
                result.addElement( new Boolean( exit ) );
            }
            else
            if( prf.equals( "CG" ) )
            {
                result.addElement( new Integer( 4 ) );
                result.addElement( (String) ( (Object[]) payload )[0] );
                result.addElement( (String) ( (Object[]) payload )[1] );
            }
            else
            if( prf.equals( "DL" ) )
            {
                result.addElement( new Integer( 5 ) );
                result.addElement( (String) payload );
            }
            else
            if( prf.equals( "YS" ) )
            {
                result.addElement( new Integer( 33 ) );
                result.addElement( new Boolean( true ) );
                if( payload != null )
                    try
                {
                    result.addElement( ( (Object[]) payload )[0] );
                }
                catch( Exception ex )
                {
                }
            }
            else
            if( prf.equals( "BE" ) )
            {
                // Block operation 8 gives code 39, po[1], a count and that many trailing entries:
                // a payload of length 5 gives count 3 and po[2] to po[4]. Operation 7 gives code
                // 44 with po[1], po[2] and an optional po[3]. Any other operation leaves the
                // result empty.
                Object[] po = (Object[]) payload;
                int bact = ( (Integer) po[0] ).intValue();
                if( bact == 8 )
                {
                    result.addElement( new Integer( 39 ) );
                    result.addElement( po[1] );
                    int nb = po.length - 2;
                    result.addElement( new Integer( nb ) ); // count
                    for( int k = 0; k < nb; k++ )
                        result.addElement( po[k + 2] );
                }
                else
                if( bact == 7 )
                {
                    result.addElement( new Integer( 44 ) );
                    result.addElement( po[1] );
                    result.addElement( po[2] );
                    if( po.length > 3 )
                        result.addElement( po[3] );
                }
            }
            else
            if( prf.equals( "GP" ) )
            {
                Object[] favrt = (Object[]) payload;
                int favact = ( (Integer) favrt[0] ).intValue();
                // Only operation 13 produces a result, code 40 with favrt[2] and favrt[3]; other
                // operations leave the Vector empty.
                if( favact == 13 )
                {
                    result.addElement( new Integer( 40 ) );
                    result.addElement( favrt[2] );
                    result.addElement( favrt[3] );
                }
            }
            else
            if( prf.equals( "RP" ) )
            {
                result.addElement( new Integer( 46 ) );
            }
            else
            if( prf.equals( "OR" ) )
            {
                Object[] po = (Object[]) payload;

                result.addElement( new Integer( 47 ) );

                // po[1] is never copied; po[2] follows po[0] only when the array has more than two
                // entries.
                result.addElement( po[0] );

                if( po.length > 2 )
                    result.addElement( po[2] );

            }
            else
            if( prf.equals( "IR" ) )
            {
                result.addElement( new Integer( 37 ) );
                result.addElement( prf );
                result.addElement( ( (Object[]) payload )[0] );
                result.addElement( ( (Object[]) payload )[1] );
            }
            else
            {
                // Any other successful request gets code 37 and its type, plus payload[0] when the
                // payload is an Object array; other payload types are ignored by the empty catch.
                result.addElement( new Integer( 37 ) );
                result.addElement( prf );
                if( payload != null )
                {
                    try
                    {
                        result.addElement( ( (Object[]) payload )[0] );
                    }
                    catch( Exception ex )
                    {
                    }
                }
            }
        }
        else
        {
            // Failure results carry the request type, the effective code and the ST parameter so
            // the caller can report them, except where a request type maps specific codes to their
            // own result codes.
            if( prf.equals( "LR" ) )
            {
                // Login failures: 902 gives code 7 with payload[1]. EB error 5031 under ST 503
                // gives code 48 with the code, the parameter and the URL when one was sent. Every
                // other code gives 34 with payload[0] added.
                if( respCode.equals( "902" ) )
                {
                    result.addElement( new Integer( 7 ) );
                    result.addElement( ( (Object[]) payload )[1] );
                }
                else
                if( respCode.equals( "5031" ) && respText.equals( "503" ) )
                {
                    result.addElement( new Integer( 48 ) );
                    result.addElement( respCode );
                    result.addElement( respParam );
                    if( url != null && url.length() > 0 )
                        result.addElement( url );
                }
                else
                {
                    result.addElement( new Integer( 34 ) );
                    result.addElement( respCode );
                    result.addElement( respParam );
                    result.addElement( (String) ( (Object[]) payload )[0] );
                }
            }
            else
            if( prf.equals( "JG" ) )
            {
                // Join failures: 807 is shaped like a successful join (code 20, room name, empty
                // user table, empty text) so callers can treat it as one. 811 gives code 58 with
                // the room name.
                if( respCode.equals( "807" ) )
                {
                    result.addElement( new Integer( 20 ) );
                    result.addElement( ( (Object[]) payload )[0] );
                    result.addElement( new Hashtable() );
                    result.addElement( "" );
                }
                else
                if( respCode.equals( "811" ) )
                {
                    result.addElement( new Integer( 58 ) );
                    result.addElement( ( (Object[]) payload )[0] );
                }
                else
                {
                    result.addElement( new Integer( 61 ) );
                    result.addElement( prf );
                    result.addElement( respCode );
                    result.addElement( respParam );
                    result.addElement( ( (Object[]) payload )[0] );
                }
            }
            else
            if( prf.equals( "SR" ) )
            {
                result.addElement( new Integer( 62 ) );
                result.addElement( prf );
                result.addElement( respCode );
                result.addElement( respParam );

            }
            else
            {
                result.addElement( new Integer( 8 ) );
                result.addElement( prf );
                result.addElement( respCode );
                result.addElement( respParam );
            }
        }

        return result;
    }

    /*
     * This function breaks Disconnect message parameters
     */
    private static Vector parseDisconnect( Vector Parms, Object payload )
    {
        Logger.log( "Parser DISCONNECT message:", 4 );
        // Result: code 9, the second item of a list-valued ST (empty otherwise), then the payload
        // itself when it is a Thread or a String array of exactly three entries. Any other
        // payload, including null, is caught below and adds nothing.
        Vector result = new Vector();

        String disconnect = "";

        Enumeration e = Parms.elements();

        // assign values
        while( e.hasMoreElements() )
        {
            MessageElement me = (MessageElement)e.nextElement();

            Vector vt;

            if( me.getTag().equals( "ST" ) )
            {
                if( me.hasChildren() && ( vt = me.getChildren() ).size() > 1 )
                    disconnect = ((MessageElement)vt.elementAt( 1 )).getValue();
            }
        }

        // assign values to vector
        result.addElement( new Integer( 9 ) );
        result.addElement( disconnect );

        if( payload instanceof Thread )
            result.addElement( payload );
        else
        {
            try
            {
                String[] params = (String[]) payload;

                if( params.length == 3 )
                    result.addElement( params );
            }
            catch( Exception ex )
            {
                //ignore
            }
        }

        return result;
    }

    /*
     * This function breaks parameters of a message reply
     */
    private static Vector parseMessageReply( Vector Parms, Object payload )
    {
        // Result: code 10, the status code, the status text (empty unless ST is a list with a
        // second item), and the payload unchanged, even when it is null.
        Vector result = new Vector();

        String messageres = "", statusTxt = "";

        Enumeration e = Parms.elements();

        // assign values
        while( e.hasMoreElements() )
        {
            MessageElement me = (MessageElement)e.nextElement();

            Vector vt;

            if( me.getTag().equals( "ST" ) )
            {
                if( me.hasChildren() )
                {
                    if( ( vt = me.getChildren() ).size() > 0 )
                    {
                        messageres = ((MessageElement)vt.elementAt( 0 )).getValue();

                        if( vt.size() > 1 )
                            statusTxt = ((MessageElement)vt.elementAt( 1 )).getValue();
                    }
                }
                else
                    messageres = me.getValue();
            }
        }

        // assign values to vector
        result.addElement( new Integer( 10 ) );
        result.addElement( messageres );
        result.addElement( statusTxt );
        result.addElement( payload );

        return result;
    }

    /*
     * This function breaks parameters of a contact list
     */
    private static Vector parseContactList( Vector Parms )
    {
        // Result: code 11, a Vector of names, a Vector of triples (kind, value, flag), and a
        // trailing true when there were no fields or no names. Example: CL=(a,b) DL=x gives names
        // [a, b, x] and triples [0, a, false, 0, b, false, 1, x, true]. CL entries have kind 0 and
        // flag false, DL kind 1 and DC kind 2, each with flag true.
        Vector result = new Vector();
        Enumeration e = Parms.elements();

        Vector names = new Vector(), logids = new Vector();

        result.addElement( new Integer( 11 ) );

        // assign values
        while( e.hasMoreElements() )
        {
            MessageElement me = (MessageElement)e.nextElement();

            if( me.getTag().equals( "CL" ) || me.getTag().equals( "DL" ) || me.getTag().equals( "DC" ) )
            {
                if( me.getTag().equals( "CL" ) )
                {
                    if( me.hasChildren() )
                    {
                        Vector vc = me.getChildren();

                        for( Enumeration enumChilds = vc.elements(); enumChilds.hasMoreElements(); )
                            names.addElement( ( (MessageElement) enumChilds.nextElement() ).getValue() );
                    }
                    else
                        names.addElement( me.getValue() );
                }
                else
                {
                    names.addElement( me.getValue() );
                }
            }
        }

        // Null names become empty strings so the names Vector only ever holds Strings; the second
        // pass below does not apply this replacement.
        int i, l = names.size();

        for( i = 0; i < l; i++ )
        {
            String name_id = (String) names.elementAt( i );

            if( name_id == null )
                names.setElementAt( "", i );
        }

        result.addElement( names );

        // second pass: each contact as (kind, value, flag)
        e = Parms.elements();

        while( e.hasMoreElements() )
        {
            MessageElement me = (MessageElement)e.nextElement();

            if( me.getTag().equals( "CL" ) )
            {
                if( me.hasChildren() )
                {
                    Vector vc = me.getChildren();

                    for( Enumeration enumChilds = vc.elements(); enumChilds.hasMoreElements(); )
                    {
                        logids.addElement( new Integer( 0 ) );
                        logids.addElement( ( (MessageElement) enumChilds.nextElement() ).getValue() );
                        logids.addElement( new Boolean( false ) );
                    }
                }
                else
                {
                    logids.addElement( new Integer( 0 ) );
                    logids.addElement( me.getValue() );
                    logids.addElement( new Boolean( false ) );
                }

            }
            else
            if( me.getTag().equals( "DL" ) || me.getTag().equals( "DC" ) )
            {
                if( me.getTag().equals( "DL" ) )
                    logids.addElement( new Integer( 1 ) );

                else
                if( me.getTag().equals( "DC" ) )
                    logids.addElement( new Integer( 2 ) );

                logids.addElement( me.getValue() );
                logids.addElement( new Boolean( true ) );
            }
        }


        result.addElement( logids );

        if( Parms.size() == 0 || names.size() == 0 )
            result.addElement( new Boolean( true ) );

        return result;
    }

    /*
     * Converts a yyyyMMdd?HHmmss timestamp to milliseconds; falls back to the current time.
     */
    private static long parseTimestamp( String time )
    {
        // Digits are read at fixed positions: year 0 to 3, month 4 to 5, day 6 to 7, hour 9 to 10,
        // minute 11 to 12, and seconds from 13 to the end, with index 8 ignored. Calendar months
        // start at zero, hence month - 1. Calendar is lenient by default, so out-of-range fields
        // roll over instead of failing. The default time zone applies.
        try
        {
            int year = Integer.parseInt( time.substring( 0, 4 ) );
            int month = Integer.parseInt( time.substring( 4, 6 ) );
            int day = Integer.parseInt( time.substring( 6, 8 ) );
            int hh = Integer.parseInt( time.substring( 9, 11 ) );
            int mm = Integer.parseInt( time.substring( 11, 13 ) );
            int ss = Integer.parseInt( time.substring( 13 ) );

            Calendar cal = Calendar.getInstance();
            cal.set( Calendar.YEAR, year );
            cal.set( Calendar.MONTH, month - 1 );
            cal.set( Calendar.DATE, day );
            cal.set( Calendar.HOUR_OF_DAY, hh );
            cal.set( Calendar.MINUTE, mm );
            cal.set( Calendar.SECOND, ss );
            cal.set( Calendar.MILLISECOND, 0 );

            return cal.getTime().getTime();
        }
        catch( Throwable _ex )
        {
            _ex.printStackTrace();
        }

        return System.currentTimeMillis();
    }

    private Vector parseIncomingMessage( Vector Parms, int id )
    {
        // Result: code 12, a Vector of "IM" and the Message, the sender tag seen last, then the
        // message id to acknowledge. After that comes the timestamp text for a user sender, or the
        // table and RM value for an SM sender; with neither, the result ends there.
        Vector result = new Vector();
        String userid = null, time = "", msg = "", messageId = "", senderTag = "", ackId = "", refMsg = "";
        Hashtable senderTable = null;

        Enumeration e = Parms.elements();
        Vector types = new Vector();

        // assign values
        result.addElement( new Integer( 12 ) );

        types.addElement( "IM" );

        while( e.hasMoreElements() )
        {
            MessageElement me = (MessageElement)e.nextElement();

            // A later SE, SG or SM element replaces the sender tag seen before it, but the user id
            // and the sender table are kept independently.
            if( me.getTag().equals( "SE" ) || me.getTag().equals( "SG" ) )
            {
                senderTag = me.getTag();
                userid = me.getValue();
            }
            else
            if( me.getTag().equals( "SM" ) )
            {
                senderTag = me.getTag();
                senderTable = me.getTable( 1, 0 );
            }
            else
            if( me.getTag().equals( "DT" ) )
                time = me.getValue();
            else
            if( me.getTag().equals( "MI" ) )
                messageId = me.getValue();
            else
            if( me.getTag().equals( "MC" ) )
                msg = me.getValue();
            else
            if( me.getTag().equals( "RM" ) )
                refMsg = me.getValue();
        }

        Message alert = new Message();

        alert.setText( msg );

        // Device time is used unless the account setting turns it off and a DT value was sent.
        if( Settings.getInstance().getBoolean( id, "useDeviceTimeForIncomingMsg", true ) || time == null || time.length() <= 0 )
            alert.setTime( System.currentTimeMillis() );
        else
            alert.setTime( parseTimestamp( time ) );

        alert.setIncoming( true );

        types.addElement( alert );

        result.addElement( types );

        result.addElement( senderTag );

        // ackId is null unless delivery responses are enabled.
        if( Settings.getInstance().getBoolean( id, "sendMessageDeliveredResponse", false ) )
            ackId = messageId;
        else
            ackId = null;

        result.addElement( ackId );

        // A user id wins over an SM table when both were sent, giving message type 1. Only an
        // SM-only message gets type 512.
        if( userid != null )
        {
            alert.setType( 1 );
            alert.setSender( Listener.decode( userid ) );

            result.addElement( time );
        }
        else
        if( senderTable != null )
        {
            alert.setType( 512 );
            // The sender is the first value the table enumerates. Hashtable order is unspecified,
            // so with several entries any of them may be chosen.
            alert.setSender( (String) senderTable.elements().nextElement() );

            result.addElement( senderTable );
            result.addElement( refMsg );
        }

        return result;
    }

    /*
     * This function breaks parameters of a presence list
     */
    private static Vector parsePresenceList( Vector Parms, Object payload )
    {
        // Result: code 13, the payload, then one pair per person in each PR list: the decoded id
        // and its attribute table. A person is only listed when it has both an id and a table. A
        // non-200 ST adds a single empty string at its position among the pairs.
        Vector result = new Vector();
        Enumeration e = Parms.elements();

        result.addElement( new Integer( 13 ) );

        result.addElement( payload );

        // assign values
        while( e.hasMoreElements() )
        {
            MessageElement me = (MessageElement)e.nextElement();

            if( me.getTag().equals( "PR" ) )
            {
                Enumeration ch = me.getChildren().elements();

                while( ch.hasMoreElements() )
                {
                    MessageElement me2 = (MessageElement)ch.nextElement();

                    Vector ch2;

                    if( me2.hasChildren() )
                    {
                        ch2 = me2.getChildren();
                        String id = ( (MessageElement) ch2.elementAt( 0 ) ).getValue();

                        if( ch2.size() > 1 )
                        {
                            Hashtable values = ( (MessageElement) ch2.elementAt( 1 ) ).getTable( 0, 2 );
                            result.addElement( Listener.decode( id ) );
                            result.addElement( values );
                        }
                    }
                }
            }
            else
            if( me.getTag().equals( "ST" ) )
            {
                if( me.getValue().equals( "200" ) )
                    ;
                else
                    result.addElement( "" );
            }

        }

        return result;
    }

    /*
     * This function breaks parameters of a person list
     */
    private static Vector parsePersonList( Vector Parms, int id )
    {
        // Each PR element appends code 14, persRes and statusRes. persRes starts with "PN" followed
        // by (ContactEntry, changes) pairs, and statusRes holds one String[3] per contact in the same
        // order. Change codes: 0 OS, 1 UA, 2 status, 3 status text, 4 AI, 5 CT. Persons without an
        // attribute table appear in neither list.
        Vector result = new Vector();
        Vector persRes = new Vector();
        Vector statusRes = null;
        Enumeration e = Parms.elements();

        // assign values
        while( e.hasMoreElements() )
        {
            MessageElement me = (MessageElement)e.nextElement();

            // Each PR element starts fresh lists and its own code 14 entry, so a response with
            // several PR elements yields several groups of three.
            if( me.getTag().equals( "PR" ) ) // enumerate all persons
            {
                Enumeration ch = me.getChildren().elements();
                persRes = new Vector();
                statusRes = new Vector();
                result.addElement( new Integer( 14 ) );

                persRes.addElement( "PN" );

                // enumerate parameters of a certain person
                while( ch.hasMoreElements() )
                {
                    // Holds OS, UA and status for one contact; entries whose tag is absent stay
                    // null.
                    String statusF[] = new String[3];
                    MessageElement me2 = (MessageElement)ch.nextElement();
                    Vector ch2;

                    if( me2.hasChildren() )
                    {
                        ch2 = me2.getChildren();

                        String userId = ( (MessageElement) ch2.elementAt( 0 ) ).getValue();

                        userId = Listener.decode( userId );

                        Vector changes = new Vector();
                        ContactEntry contact = new ContactEntry();
                        contact.setKey( userId );

                        if( ch2.size() > 1 )
                        {
                            Hashtable values = ( (MessageElement) ch2.elementAt( 1 ) ).getTable( 0, 2 );
                            String value;

                            // fill vector with corresponding parameter values
                            if( values.containsKey( "OS" ) )
                            {
                                changes.addElement( new Integer( 0 ) );
                                value = values.get( "OS" ).toString();

                                if( value.equals( "T" ) )
                                    contact.setOnline( true );
                                else
                                    contact.setOnline( false );

                                statusF[0] = value;
                            }
                            if( values.containsKey( "UA" ) )
                            {
                                changes.addElement( new Integer( 1 ) );
                                statusF[1] = values.get( "UA" ).toString();
                            }
                            // Example: "A;busy" records change 2 with status "A" and change 3 with
                            // text "busy". When noPresenceStatusText is set, the whole value
                            // becomes the text and the status entry stays null.
                            if( values.containsKey( "ST" ) )
                            {
                                String stStr = values.get( "ST" ).toString();
                                boolean separate = Settings.getInstance().getBoolean( id, "noPresenceStatusText", false );
                                if( !separate ) // status and text may be joined by ';'
                                {
                                    int idx;

                                    if( ( idx = stStr.indexOf( ";" ) ) == -1 )
                                    {
                                        changes.addElement( new Integer( 2 ) );
                                        statusF[2] = values.get( "ST" ).toString();
                                    }
                                    else
                                    {
                                        changes.addElement( new Integer( 2 ) );
                                        statusF[2] = stStr.substring( 0, idx );
                                        changes.addElement( new Integer( 3 ) );
                                        contact.setStatusText( stStr.substring( idx + 1 ) );
                                    }
                                }
                                else
                                {
                                    changes.addElement( new Integer( 3 ) );
                                    contact.setStatusText( stStr );
                                }
                            }
                            if( values.containsKey( "AI" ) )
                            {
                                changes.addElement( new Integer( 4 ) );
                                contact.setAlias( values.get( "AI" ).toString() );
                            }
                            if( values.containsKey( "CT" ) )
                            {
                                changes.addElement( new Integer( 5 ) );
                                value = values.get( "CT" ).toString();

                                // Any other CT value still records change 5 but leaves the client
                                // type as the ContactEntry had it.
                                if( value.equals( "MP" ) )
                                    contact.setClientType( 1 );
                                else
                                if( value.equals( "CO" ) )
                                    contact.setClientType( 2 );
                                else
                                if( value.equals( "PD" ) )
                                    contact.setClientType( 3 );
                                else
                                if( value.equals( "CL" ) )
                                    contact.setClientType( 4 );
                                else
                                if( value.equals( "OT" ) )
                                    contact.setClientType( 5 );
                            }

                            persRes.addElement( contact );
                            persRes.addElement( changes );

                            statusRes.addElement( statusF );
                        }
                    }
                }

                result.addElement( persRes );
                result.addElement( statusRes );
            }
        }

        return result;
    }

//  This method breaks Identity Information (IU) response parameters
    private static Vector parseIdentityInfo( Vector Parms )
    {
        // Result: code 15, the decoded name from SE or UI, the group id from II, the identity, and
        // a Room named after the identity. Whichever of GI, IM, PR, SC and GM comes last supplies
        // the identity.
        Vector result = new Vector();
        Enumeration e = Parms.elements();

        String name = "", groupID = "", identityInfo = "", identity = "";

        // assign values
        while( e.hasMoreElements() )
        {
            MessageElement me = (MessageElement)e.nextElement();

            if( me.getTag().equals( "II" ) )
                groupID = me.getValue();
            else
            if( me.getTag().equals( "IT" ) )
            {
                identityInfo = me.getValue();
                String what = identityInfo;

                if( what != "GR" )
                {
                }
                else
                {
                }
            }
            else
            if( me.getTag().equals( "SE" ) || me.getTag().equals( "UI" ) )
            {
                String userId = me.getValue();

                name = Listener.decode( userId );
            }
            else
            if( me.getTag().equals( "GI" ) )
                identity = me.getValue();
            else
            if( me.getTag().equals( "IM" ) )
                identity = me.getValue();
            else
            if( me.getTag().equals( "PR" ) )
                identity = me.getValue();
            else
            if( me.getTag().equals( "SC" ) )
                identity = me.getValue();
            else
            if( me.getTag().equals( "GM" ) )
                identity = me.getValue();
        }

        Room room = new Room();

        room.setName( identity );

        result.addElement( new Integer( 15 ) );

        result.addElement( name );
        result.addElement( groupID );
        result.addElement( identity );
        result.addElement( room );

        return result;
    }

    private static Vector parseContactInfo( Vector Parms )
    {
        // Result: code 16, the decoded display name, the IX value, the II group id, and the AC
        // flag.
        Vector result = new Vector();
        Enumeration e = Parms.elements();

        String displayName = "", groupID = "", what = "";

        boolean isActive = false;

        boolean nickname = true; // cleared once an SN entry supplied the name

        // assign values
        while( e.hasMoreElements() )
        {
            MessageElement me = (MessageElement)e.nextElement();

            if( me.getTag().equals( "II" ) )
                groupID = me.getValue();
            else
            if( me.getTag().equals( "AC" ) )
                isActive = me.getBoolean();
            else
            if( me.getTag().equals( "IX" ) )
                what = me.getValue();
            else
            if( me.getTag().equals( "SN" ) || me.getTag().equals( "ON" ) )
            {
                // The name is the value of the first key the table enumerates; Hashtable order is
                // unspecified when there are several.
                Hashtable aka = me.getTable( 1, 0 );
                Enumeration ek;

                ek = aka.keys();

                if( ek.hasMoreElements() )
                    displayName = (String) aka.get( (String) ek.nextElement() );

                // After an SN entry, later SE values are ignored, while SN or ON entries still
                // overwrite. An SE appearing before the SN is replaced by it. An ON entry alone
                // does not block SE.
                if( me.getTag().equals( "SN" ) )
                    nickname = false;
            }
            else
            if( me.getTag().equals( "SE" ) && nickname )
                displayName = me.getValue();
        }

        result.addElement( new Integer( 16 ) );
        result.addElement( Listener.decode( displayName ) );
        result.addElement( what );
        result.addElement( groupID );
        result.addElement( new Boolean( isActive ) );

        return result;
    }

    private static Vector parseGroupResult( Vector Parms, Object payload, int id )
    {
        // The payload is an Object array whose first entry is the operation code; the rest depends
        // on the operation. A response without ST counts as "200". That path needs a UN table,
        // since it is read without a null check.
        Vector result = new Vector();
        Enumeration e = Parms.elements();
        Hashtable cp = null, un = null;
        String rc = "200";

        int op;

        Object pl[] = (Object[]) payload;

        op = ( (Integer) pl[0] ).intValue();

        // assign values
        while( e.hasMoreElements() )
        {
            MessageElement me = (MessageElement)e.nextElement();

            if( me.getTag().equals( "CP" ) )
                cp = me.getTable( 0, 1 );
            else
            if( me.getTag().equals( "UN" ) )
                un = me.getTable( 1, 0 );
            else
            if( me.getTag().equals( "ST" ) )
            {
                rc = me.getValue();
            }
        }

        if( rc.equals( "200" ) )
        {
            String ids[] = new String[2 * un.size()];
            int k = 0;

            Enumeration ke = un.keys();

            // ids is filled in pairs: the decoded key and its value. When the value equals the key
            // and starts with "wv:", those three characters are removed, so "wv:bob" paired with
            // itself gives the value "bob".
            while( ke.hasMoreElements() )
            {
                String key = (String) ke.nextElement();
                String value = (String) un.get( key );

                if( value != null )
                    if( value.equals( key ) && value.startsWith( "wv:" ) )
                        value = value.substring( 3 );
                ids[k] = Listener.decode( key );
                ids[k + 1] = value;
                k += 2;
            }

            // Operation 5 payload: pairs of contact id and alias from index 1, optionally one
            // extra entry, then the group last. Length 6 gives 2 contacts and the group at index
            // 5. Length 7 gives 2 contacts, the group at index 5 and the extra at 6. The result is
            // code 41, the count, the contacts, the extra if any, then the group.
            if( op == 5 )
            {
                result.addElement( new Integer( 41 ) );
                int cv = ( pl.length - 2 - ( ( pl.length - 2 ) % 2 ) ) / 2;

                result.addElement( new Integer( cv ) );
                for( int i = 0; i < cv; i++ )
                {
                    String contactId = (String) pl[1 + 2 * i];

                    {
                        String v = (String) pl[2 + 2 * i];
                        String g = (String) pl[pl.length - 1 - ( ( pl.length - 2 ) % 2 )];
                        ContactEntry acc = new ContactEntry();

                        acc.setKey( Listener.decode( contactId ) );
                        acc.setAlias( v );

                        acc.addAddress( g, id );

                        result.addElement( acc );
                    }
                }
                // odd trailing element
                if( ( pl.length - 2 ) % 2 > 0 )
                {
                    result.addElement( pl[pl.length - 1] );
                }
                result.addElement( pl[pl.length - 1 - ( ( pl.length - 2 ) % 2 )] ); //group
            }


            else
            if( op == 6 )
            {
                String tid = (String) pl[1];

                result.addElement( new Integer( 42 ) );
                result.addElement( tid );
                result.addElement( pl[2] );
                result.addElement( pl[3] );
                result.addElement( pl[4] );
                // The sixth payload entry is optional and only copied when present and non-null.
                if( pl.length > 5 && pl[5] != null )
                    result.addElement( pl[5] );

            }
            else
            if( op == 10 )
            {
                int found = 0;

                String tid = (String) pl[1];
                String nick = (String) pl[2];

                // Looks for the requested id among the decoded keys and takes the nickname the
                // server returned; if it is not there, the nickname from the payload is kept.
                for( int i = 0; i < ( ids.length - 1 ) && found == 0; i += 2 )
                {
                    String key = ids[i];
                    if( key.equals( tid ) )
                    {
                        nick = ids[i + 1];
                        found = 1;
                    }
                }
                result.addElement( new Integer( 43 ) );

                result.addElement( tid );
                result.addElement( nick );
            }
            else
            {
                // Any other operation gets code 17, payload[1], the CP table and the flattened
                // id/value pairs.
                result.addElement( new Integer( 17 ) );

                result.addElement( (String) pl[1] );
                result.addElement( cp );
                result.addElement( ids );
            }
        }
        else
        if( rc.equals( String.valueOf( 201 ) ) && op == 5 )
        {
            // Status 201 on operation 5 means only part of the contacts were handled. A contact is
            // listed only when its resolved key is in the UN table, and the count reflects that:
            // three pairs with two found gives count 2. Unlike the 200 branch, keys are stored as
            // given, not decoded.
            result.addElement( new Integer( 41 ) );
            int cv = ( pl.length - 2 - ( ( pl.length - 2 ) % 2 ) ) / 2;
            int asize = 0;

            Vector vids = new Vector();
            for( int i = 0; i < cv; i++ )
            {
                String k = (String) pl[1 + 2 * i];

                if( un.containsKey( Listener.resolveKey( k, id ) ) )
                {
                    asize++;
                    String v = (String) pl[2 + 2 * i];
                    String g = (String) pl[pl.length - 1 - ( ( pl.length - 2 ) % 2 )];
                    ContactEntry acc = new ContactEntry();

                    acc.setKey( k );
                    acc.setAlias( v );

                    acc.addAddress( g, id );

                    vids.addElement( acc );
                }
            }
            result.addElement( new Integer( asize ) );
            for( int i = 0; i < vids.size(); i++ )
                result.addElement( vids.elementAt( i ) );
            if( ( pl.length - 2 ) % 2 > 0 )
            {
                result.addElement( pl[pl.length - 1] );
            }
            result.addElement( pl[pl.length - 1 - ( ( pl.length - 2 ) % 2 )] ); //group
        }
        else
        {
            // Any other status, or 201 for another operation, is reported as a generic failure
            // with code 8, the type "ML", the status and an empty parameter.
            result.addElement( new Integer( 8 ) );
            result.addElement( "ML" );
            result.addElement( rc );
            result.addElement( "" );
        }

        return result;
    }

    private static Vector parseAlertList( Vector Parms )
    {
        // Result: code 18 and the WA table, or null when no WA field was sent; the last WA wins.
        Vector result = new Vector();
        Enumeration e = Parms.elements();
        Hashtable groups = null;

        // assign values
        while( e.hasMoreElements() )
        {
            MessageElement me = (MessageElement)e.nextElement();

            if( me.getTag().equals( "WA" ) )
                groups = me.getTable( 0, 1 );
        }

        result.addElement( new Integer( 18 ) );
        result.addElement( groups );

        return result;
    }

    private static Vector parseBlockList( Vector Parms )
    {
        // Result: code 19, the BU flag and a table from each decoded blocked name to an alias. The
        // alias comes from the BS table, looked up by the undecoded entry. Without one, it is the
        // part of the name before fieldSeparator, or the whole name. A repeated name keeps the
        // last alias.
        Vector result = new Vector();
        Enumeration e = Parms.elements();
        boolean block = false;
        String[] bl = null;
        Hashtable aliases = null;

        // assign values
        while( e.hasMoreElements() )
        {
            MessageElement me = (MessageElement)e.nextElement();

            if( me.getTag().equals( "BU" ) )
                block = me.getBoolean();
            else
            if( me.getTag().equals( "BL" ) )
                bl = me.getStringArray();
            else
            if( me.getTag().equals( "BS" ) )
                aliases = me.getTable( 1, 0 );
        }

        Hashtable blList = new Hashtable();
        String name;

        if( bl != null )
        {
            for( int i = 0; i < bl.length; i++ )
            {
                name = Listener.decode( bl[i] );

                String alias = null;

                if( aliases != null )
                    alias = (String) aliases.get( bl[i] );

                if( alias == null )
                {
                    int idx;

                    if( ( idx = name.indexOf( MessageParser.fieldSeparator ) ) != -1 )
                    {
                        alias = name.substring( 0, idx );
                    }
                    else
                        alias = name;
                }
                blList.put( name, alias );
            }
        }

        result.addElement( new Integer( 19 ) );
        result.addElement( new Boolean( block ) );
        result.addElement( blList );

        return result;
    }

    private static Vector parseJoinResponse( Vector Parms, Object payload )
    {
        // Result: code 20, the room name, the JU user table (null if absent), the WT text, the
        // room id and the summary flag. The payload must hold name, id and flag in its first three
        // entries. The JG 807 case in buildActionResult reproduces the first four of these.
        Vector result = new Vector();
        Enumeration e = Parms.elements();
        Object[] pl = (Object[]) payload;

        String roomName = (String) pl[0];
        String roomId = (String) pl[1];
        Boolean summaryRequired = (Boolean) pl[2];
        Hashtable users;
        users = null;
        String wt = null;

        // assign values
        while( e.hasMoreElements() )
        {
            MessageElement me = (MessageElement)e.nextElement();

            if( me.getTag().equals( "JU" ) )
                users = me.getTable( 1, 0 );
            else
            if( me.getTag().equals( "WT" ) )
                wt = me.getValue();
        }

        result.addElement( new Integer( 20 ) );
        result.addElement( roomName );
        result.addElement( users );
        result.addElement( wt );
        result.addElement( roomId );
        result.addElement( summaryRequired );

        return result;
    }

    private static Vector parseGroupInfo( Vector Parms, Object payload )
    {
        // Result: code 21, the GI group name (null if absent), and an exit flag that is true only
        // when no payload was given.
        Vector result = new Vector();
        Enumeration e = Parms.elements();
        String name = null; // group Name
        boolean exit = false;

        // assign values
        while( e.hasMoreElements() )
        {
            MessageElement me = (MessageElement)e.nextElement();

            if( me.getTag().equals( "GI" ) )
                name = me.getValue();
        }
        if( payload == null )
        {
            exit = true;
        }

        result.addElement( new Integer( 21 ) );
        result.addElement( name );
        result.addElement( new Boolean( exit ) );

        return result;
    }

    private static Vector parseLookupResult( Vector Parms )
    {
        // Result: code 22, the GI name, the JU users and the LU server table. JU and LU are left
        // null when their raw value is exactly the shown placeholder text.
        Vector result = new Vector();
        Enumeration e = Parms.elements();

        String name;
        Hashtable users, server;
        name = null;
        users = null;
        server = null;

        // assign values
        while( e.hasMoreElements() )
        {
            MessageElement me = (MessageElement)e.nextElement();
            if( me.getTag().equals( "GI" ) )
                name = me.getValue();
            else
            if( me.getTag().equals( "JU" ) )
            {
                if( !"(\"\")".equals( me.getValue() ) )
                    users = me.getTable( 1, 0 );

            }
            else
            if( me.getTag().equals( "LU" ) )
            {
                if( !"null".equals( me.getValue() ) )
                    server = me.getTable( 1, 0 );
            }
        }

        result.addElement( new Integer( 22 ) );
        result.addElement( name );
        result.addElement( users );
        result.addElement( server );

        return result;
    }

    private static Vector parseUserLookup( Vector Parms )
    {
        // Result: code 23 and an incoming Message of type 2 whose sender is the decoded UI value
        // and whose time is now; it carries no text.
        Vector result = new Vector();
        Enumeration e = Parms.elements();
        String name = null;

        Vector al = new Vector();
        al.addElement( "IM" );

        // assign values
        while( e.hasMoreElements() )
        {
            MessageElement me = (MessageElement)e.nextElement();
            if( me.getTag().equals( "UI" ) )
                name = me.getValue();
        }

        Message alert = new Message();
        alert.setType( 2 );
        alert.setSender( Listener.decode( name ) );
        alert.setTime( System.currentTimeMillis() );
        alert.setIncoming( true );

        result.addElement( new Integer( 23 ) );
        result.addElement( alert );

        return result;
    }

    private static Vector parseGroupProfile( Vector Parms, Object payload )
    {
        Vector result = new Vector();
        String roomId = null;

        // The payload has six entries. The first is either a room id String or a Message to fill.
        Object pl = ( (Object[]) payload )[0];
        Boolean discoverable = (Boolean) ( (Object[]) payload )[1];
        String description = (String) ( (Object[]) payload )[2];
        Boolean restrictAnonymous = (Boolean) ( (Object[]) payload )[3];
        String welcomeMsg = (String) ( (Object[]) payload )[4];
        String noAddText = (String) ( (Object[]) payload )[5];

        if( pl instanceof String )
        {
            roomId = (String) pl;
            pl = null;
        }

        Enumeration e = Parms.elements();
        Hashtable profile = null;
        // Result: code 24, the discoverable flag, the filled Message or null, the room id (null
        // unless payload[0] was a String), the GP table and the remaining four payload entries in
        // order.
        result.addElement( new Integer( 24 ) );
        result.addElement( discoverable );
        // assign values
        while( e.hasMoreElements() )
        {
            MessageElement me = (MessageElement)e.nextElement();
            if( me.getTag().equals( "GP" ) )
                profile = me.getTable( 0, 1 );
        }

        if( pl != null )
        {
            if( pl instanceof Message )
            {
                // A Message payload requires a GP table in the response.
                String type = (String) ( profile.get( "TY" ) );
                boolean access = false;
                if( type != null && type.equals( "Public" ) )
                    access = true;

                Message al2 = (Message) pl;

                // The text is the room name, valueSeparator, "1" for a "Public" type or "0"
                // otherwise, and valueSeparator again. A missing NM entry appears as the text
                // "null" through string concatenation.
                al2.setText( (String) ( profile.get( "NM" ) ) + MessageParser.valueSeparator + ( access ? "1" : "0" ) + MessageParser.valueSeparator );
                al2.setTime( System.currentTimeMillis() );
                result.addElement( al2 );
            }
            else
            {
                result.addElement( null );
            }
        }
        else
        {
            result.addElement( null );
        }

        result.addElement( roomId );
        result.addElement( profile );
        result.addElement( description );
        result.addElement( restrictAnonymous );
        result.addElement( welcomeMsg );
        result.addElement( noAddText );

        return result;
    }

    private static Vector parseSessionStatus( Vector Parms, Object payload )
    {
        Vector result = new Vector();

        Enumeration e = Parms.elements();

        String SD = null;
        int SF = -1;
        boolean CF = false;
        int SX = -1;
        String[] SR = null;

        // assign values
        while( e.hasMoreElements() )
        {
            MessageElement me = (MessageElement)e.nextElement();

            if( me.getTag().equals( "SD" ) )
                SD = me.getValue();
            else
            if( me.getTag().equals( "SF" ) )
                SF = me.getInt();
            else
            if( me.getTag().equals( "CF" ) )
                CF = me.getBoolean();
            else
            if( me.getTag().equals( "SX" ) )
                SX = me.getInt();
            else
            if( me.getTag().equals( "SR" ) )
                SR = me.getStringArray();
        }

        // assign values to vector
        result.addElement( new Integer( 25 ) );
        result.addElement( (Integer) ( (Object[]) payload )[0] ); // element #1
        result.addElement( SR );
        result.addElement( new Integer( SX ) );
        result.addElement( new Boolean( CF ) );
        result.addElement( new Integer( SF ) );
        result.addElement( SD );

        Integer op = (Integer) ( (Object[]) payload )[0];
        if( op.intValue() == 2 )
        {
            result.addElement( ( (Object[]) payload )[1] );
            result.addElement( ( (Object[]) payload )[2] );
        }

        return result;
    }

    private static Vector parseDataArray( Vector Parms )
    {
        // Result: code 29 and the string array of the last DA field, or null when none was sent.
        Vector result = new Vector();

        String da[] = null;

        // assign values
        Enumeration e = Parms.elements();

        while( e.hasMoreElements() )
        {
            MessageElement me = (MessageElement)e.nextElement();

            if( me.getTag().equals( "DA" ) )
                da = me.getStringArray();
        }

        result.addElement( new Integer( 29 ) );
        result.addElement( da );

        return result;
    }

    private static Vector parseAttributesResponse( Vector Parms, Object payload )
    {
        // Result: code 30, the AP table (null if absent) and the payload, which must be a Boolean
        // or null.
        Vector result = new Vector();

        Hashtable ap = null;

        // assign values

        Enumeration e = Parms.elements();

        while( e.hasMoreElements() )
        {
            MessageElement me = (MessageElement)e.nextElement();

            if( me.getTag().equals( "AP" ) )
                ap = me.getTable( 0, 1 );
        }

        result.addElement( new Integer( 30 ) );
        result.addElement( ap );
        result.addElement( (Boolean) payload );

        return result;
    }

    private static Vector parseSearchResults( Vector Parms )
    {
        // Result: pairs of code 32 and a Message of type 64 for every hit, or an empty Vector when
        // no SQ field is present. The anonymous flag is stored through setEncrypted.
        Vector result = new Vector();
        Enumeration e = Parms.elements();

        int i;

        while( e.hasMoreElements() )
        {
            MessageElement me = (MessageElement)e.nextElement();

            if( me.getTag().equals( "SQ" ) )
            {
                // Each SQ child needs at least four children: id, a "T" flag for anonymous, the
                // name, and a list whose children become string arrays. Anything after them is
                // joined into the content. Each hit appends code 32 and its Message.
                Enumeration ch = me.getChildren().elements();

                while( ch.hasMoreElements() )
                {
                    i = 0;
                    MessageElement me2 = (MessageElement)ch.nextElement();
                    Vector vt = me2.getChildren();

                    String id = ( (MessageElement) vt.elementAt( i++ ) ).getValue();

                    boolean anonymous = false;
                    String s;

                    if ((s = ((MessageElement)vt.elementAt(i++)).getValue())!=null && s.equals("T") )
                        anonymous = true;

                    String name = ((MessageElement)vt.elementAt(i++)).getValue();

                    Vector desc = ((MessageElement)vt.elementAt(i++)).getChildren();
                    Vector descv = new Vector();

                    if (desc != null)
                        for (int j=0; j<desc.size(); j++)
                            descv.addElement( ((MessageElement)desc.elementAt(j)).getStringArray() );

                    StringBuffer content = new StringBuffer();

                    // remaining elements form the content
                    while (i<vt.size() && vt.elementAt(i)!= null)
                        content.append( ( (MessageElement) vt.elementAt( i++ ) ).getValue() );

                    Message alert = new Message();

                    alert.setEncrypted( anonymous );
                    alert.setSender( id );
                    alert.setText( name );

                    alert.setCategories( descv );
                    alert.setContent( content.toString() );

                    alert.setType( 64 );
                    alert.setIncoming( true );
                    alert.setTime( System.currentTimeMillis() );

                    result.addElement( new Integer( 32 ) );
                    result.addElement( alert );
                }
            }
        }

        return result;
    }


    /*
     * Parses a response to an XML request: on failure the code and description,
     * otherwise the direct content, presence value and the names of a contained vCard.
     */
    private Vector parseVCardResponse( String prefix, String response, Object payload )
    {
        Vector result = new Vector();

        // A response without a successful code element is treated as a failure even if it has
        // other content, so the check below looks for the exact "200" code element.
        String prefix1 = prefix.substring( 4, 6 );

        if( response.indexOf( "<Code>200</Code>" ) == -1 )
        {
            // handle error
            String code = "";
            // Code and description are cut out between their first opening and first closing tags.
            // A missing closing tag throws inside substring, and the value then stays empty.
            if( response.indexOf( "<Code>" ) != -1 )
            {
                try
                {
                    code = response.substring( response.indexOf( "<Code>" ) + "<Code>".length(), response.indexOf( "</Code>" ) );
                }
                catch( Exception ex )
                {
                }
            }
            String errMsg = "";
            if( response.indexOf( "<Description>" ) != -1 )
            {
                try
                {
                    errMsg = response.substring( response.indexOf( "<Description>" ) + "<Description>".length(), response.indexOf( "</Description>" ) );
                }
                catch( Exception ex )
                {
                }
            }

            // Failure result: code 60, the request type, the code, the description and payload[1].
            result.addElement( new Integer( 60 ) );
            result.addElement( prefix1 );
            result.addElement( code );
            result.addElement( errMsg );

            result.addElement( ( (Object[]) payload )[1] );
        }
        else
        {
            String dc = null;
            String dn = null;
            String pv = null;
            String fn = null;
            String ln = null;
            String mn = null;
            Integer su = null;

            if( response.indexOf( "<DirectContent>" ) != -1 )
            {
                try
                {
                    dc = response.substring( response.indexOf( "<DirectContent>" ) + "<DirectContent>".length(), response.indexOf( "</DirectContent>" ) );
                }
                catch( Exception ex )
                {
                }
            }
            // pv is only looked for when the value tag appears at all. If any of the opening tags
            // is missing, or the closing tag is, the value becomes empty.
            if( response.indexOf( "<PresenceValue>" ) != -1 )
            {
                try
                {
                    int obj = 0;
                    int idx = 0;

                    // locate the opening tags one after another
                    for( ; idx < MessageParser.openTags.length && obj != -1; idx++ )
                    {
                        obj = response.indexOf( MessageParser.openTags[idx], obj );
                    }
                    if( obj != -1 )
                    {
                        int x = response.indexOf( MessageParser.closeTags[0], obj );
                        pv = new String( response.substring( obj + MessageParser.openTags[2].length(), x ) ); // presencevalue tag
                    }
                    else
                    {
                        pv = "";
                    }
                }
                catch( Exception ex )
                {
                    pv = "";
                }
            }

            // An empty vCard, or a failure while reading it, sets all three names to empty
            // strings. Without a vCard they stay null.
            if( response.indexOf( "<ContainedvCard>" ) != -1 )
            {
                String vCard = null;
                try
                {
                    vCard = response.substring( response.indexOf( "<ContainedvCard>" ) + "<ContainedvCard>".length(), response.indexOf( "</ContainedvCard>" ) );
                    if( vCard == null || vCard.length() <= 0 )
                    {
                        fn = "";
                        ln = "";
                        mn = "";
                    }
                    else
                    {
                        String names[] = getVCardNames( vCard );

                        fn = names[0];
                        ln = names[1];
                        mn = names[2];
                    }
                }
                catch( Exception ex )
                {
                    fn = "";
                    ln = "";
                    mn = "";
                }
            }

            boolean potService = false;

            // The payload gives the status Integer, the name to decode and the service flag. When
            // the flag is false and a fourth entry exists, that entry replaces the presence value
            // read from the XML. A failure anywhere here sets pv to empty and leaves the later
            // values at their defaults.
            try
            {
                su = (Integer) ( (Object[]) payload )[0];
                dn = Listener.decode( (String) ( (Object[]) payload )[1] );

                potService = ( (Boolean) ( (Object[]) payload )[2] ).booleanValue();

                if( !potService && ( (Object[]) payload ).length > 3 )
                    pv = (String) ( (Object[]) payload )[3];
                else
                if( pv == null )
                    pv = "";
            }
            catch( Exception ex )
            {
                pv = "";
            }

            // Success result: code 45, direct content, decoded name, presence value, given, family
            // and additional names, the service flag and the status Integer.
            result.addElement( new Integer( 45 ) );
            result.addElement( dc );
            result.addElement( dn );
            result.addElement( pv );
            result.addElement( fn );
            result.addElement( ln );
            result.addElement( mn );
            result.addElement( new Boolean( potService ) );

            result.addElement( su );
        }
        return result;
    }

    /*
     * Reads the N: line of a vCard (family;given;additional) and returns
     * the given, family and additional name.
     */
    private String[] getVCardNames( String vCardData )
    {
        // Only an N: line after VERSION: is read; without VERSION: all three names stay empty. The
        // line ends at a newline or the end of the data, and trim removes a trailing carriage
        // return.
        String fnArr[];
        fnArr = new String[3];

        String fn = "", mn = "", ln = "";

        int idx = -1;
        int indEnd1 = -1;
        int indEnd2 = -1;
        String tmpStr = null;

        if( vCardData != null && vCardData.indexOf( "N:" ) != -1 )
        {
            if( ( idx = vCardData.indexOf( "VERSION:" ) ) != -1 && ( idx = vCardData.indexOf( "N:", idx + "VERSION:".length() ) ) != -1 )
            {
                if( ( indEnd1 = vCardData.indexOf( '\n', idx ) ) == -1 )
                    indEnd1 = vCardData.length();

                tmpStr = vCardData.substring( idx + 2, indEnd1 );
                // Example: "N:Doe;Jane;Q;;" gives family Doe, given Jane and additional Q. The
                // additional name needs a third ';' after it. A ';' that is the last character
                // falls through to the space split below.
                if( ( indEnd1 = tmpStr.indexOf( ';' ) ) != -1 && indEnd1 < tmpStr.length() - 1 )
                {
                    ln = tmpStr.substring( 0, indEnd1 ).trim();
                    if( ( indEnd2 = tmpStr.indexOf( ';', indEnd1 + 1 ) ) == -1 )
                        indEnd2 = tmpStr.length();
                    else
                    {
                        int indEnd3;

                        if( ( indEnd3 = tmpStr.indexOf( ';', indEnd2 + 1 ) ) != -1 )
                            mn = tmpStr.substring( indEnd2 + 1, indEnd3 ).trim();
                    }

                    fn = new String( tmpStr.substring( indEnd1 + 1, indEnd2 ).trim() );
                }
                else
                {
                    // Without ';' the text is split at its last space: "A BC" gives family "A",
                    // given "BC".
                    if( ( indEnd1 = tmpStr.lastIndexOf( ' ' ) ) != -1 && indEnd1 < tmpStr.length() - 1 )
                    {
                        ln = new String( tmpStr.substring( 0, indEnd1 ).trim() );
                        fn = new String( tmpStr.substring( indEnd1 + 1 ).trim() );
                    }
                    else
                    {
                        ln = new String( tmpStr.trim() );
                    }
                }
            }
        }
        // The order is given, family, additional, which differs from the family-first order of the
        // vCard line.
        fnArr[0] = fn;
        fnArr[1] = ln;
        fnArr[2] = mn;

        return fnArr;
    }
}
