/*
 * Defines the common base for converters that turn one field value read from a source server into
 * the form a target server accepts. The constructor captures both servers, their type ids and the
 * settings, so every subclass works against the same fixed pair. create picks a concrete subclass
 * from the two servers' type ids held by a ConversionContext. invert and reverse derive a related
 * converter from an existing one. convertValue is the only non-abstract conversion path and hands
 * the work entirely to the target server.
 */
package app.convert;

import schema.FieldDefinition;
import app.connection.Settings;
import app.expr.Assignment;
import app.expr.AssignmentValue;
import dbquery.ApiServer;
import dbquery.Server;
import conversion.ConversionContext;

/** 
 * Instances of a class derived from DataTransformer are responsible for transforming of a single field's datatype
 */
public abstract class DataTransformer {
    /**
     * Both ids are read from getTypeId() once, at construction; create does not use these fields
     * but reads the ids from the context's servers directly.
     */
    final public int sourceType;
    final public int targetType;
    final public Server source;
    final public Server target;
    public final Settings settings;

    protected DataTransformer(Server sourceServer, Server targetServer, Settings s) {
        this.sourceType = sourceServer.getTypeId();
        this.targetType = targetServer.getTypeId();
        this.source = sourceServer;
        this.target = targetServer;
		this.settings = s;
    }

    /**
     * Converts one value of a source entry using the source field's metadata; targetDataType is a
     * type id in the numbering each subclass switches on.
     */
    public abstract Object convert(String sourceEntryID, Object srcValue, FieldDefinition sourceField, int targetDataType) throws Exception; 
	/**
	 * Converts a value whose type is known only from an assignment expression; implementations
	 * first map the assignment type to their own target type id.
	 */
	public abstract Object convert(Object srcValue, Assignment.DataType assignmentDataType) throws Exception;
 
    // creates instance of converter for a given pair of server types
    public static DataTransformer create(ConversionContext exec, Server.ImportMode importMode) throws Exception {

        Server src = exec.getSourceServer();
        Server tg = exec.getTargetServer();

        // switch on the source and target server type ids
        switch(src.getTypeId()) {
            // The outer switch selects by source type id and the inner one by target type id. A
            // pair not listed, for example source 3 with target 2, breaks out of both switches to
            // the exception below.
            case 0:
                switch (tg.getTypeId()) {
                    case 0:
                        return new PassthroughTransformer(exec);
                    case 1:
                        return new RemedyToStringTransformer(exec, importMode);
                    default:
                        break;
                }
            break;
            case 1:
                switch (tg.getTypeId()) {
                    case 0:
                        return new ValueConverter(exec);
                    case 1:
                return new ServerAwareTransformer(exec, importMode);
                    default:
                        break;
                }
                break;
            case 2:
                switch (tg.getTypeId()) {
                    case 0:
                        return new OracleToRemedyConverter(exec);
                    case 1:
                        return new OracleToStringConverter(exec, importMode);
                    default:
                        break;
                }
                break;
            case 3:
                switch (tg.getTypeId()) {
                    case 0:
                        return new SqlToArTransformer(exec, importMode);
                    case 1:
                        return new SqlToStringTransformer(exec, importMode);
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Reached for every unsupported pair, so create never returns null.
        throw new Exception(String.format("Transformation of data between from %s to %s servers is not supported!", exec.getSourceServer().getDisplayName(), exec.getTargetServer().getDisplayName()));
    }
    
    /**
     * A DateSuffixConverter becomes a ServerAwareTransformer with the target at both ends, keeping
     * its useImportSet flag. Failing that, an ApiServer target yields a PassthroughTransformer.
     * Anything else returns null, which callers must handle.
     */
    public DataTransformer invert() throws Exception {
        if (this instanceof DateSuffixConverter) 
			return new ServerAwareTransformer(target, target, settings, ((DateSuffixConverter)this).useImportSet);
		if (target instanceof ApiServer)
			return new PassthroughTransformer(target, target, settings);
        return null;
    }

    /**
     * Swaps source and target to build the converter for the opposite direction; the checks run in
     * order and the first matching class wins, and an instance matching none of them is returned
     * unchanged.
     */
    public DataTransformer reverse() {
        if (this instanceof RemedyToStringTransformer) 
            return new ValueConverter(target, source, settings);
        if (this instanceof ValueConverter) 
            return new RemedyToStringTransformer (target, source, settings);
        if (this instanceof OracleToStringConverter) 
            return new ServerSqlTransformer (target, source, settings);
        if (this instanceof SqlToArTransformer) 
            return new ServerSqlTransformer (target, source, settings);
        if (this instanceof OracleToRemedyConverter) 
            return new ExportConverter(target, source, settings);
        if (this instanceof SqlToStringTransformer) 
            return new ExportConverter(target, source, settings);
        return this;
    }
    
	/**
	 * The source server plays no part: the target converts the raw assignment value to the id its
	 * own convertTypeTo derives from the assignment type and the requested target type.
	 */
	public Object convertValue(AssignmentValue src, Assignment.DataType dataType, int targetDataType) throws Exception {
		Object value = src.getValue();
		return target.convertTo(value, target.convertTypeTo(dataType, targetDataType));
	}
}
